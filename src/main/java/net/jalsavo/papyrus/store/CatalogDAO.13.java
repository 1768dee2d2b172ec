package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Read-only queries that turn rows of the collections table into DisplayUnit objects. Each family
 * comes in count, single-index and range forms, with and without a sort rule.
 */
public class CatalogDAO {

    /**
     * Must be open before any query runs. If it is null, rawQuery throws inside the try, and each
     * method returns its error value: kError for counts, null otherwise.
     */
    protected SQLiteDatabase mDatabase;

    // ================================================================
    // MARK: - Querying Data for Display Unit Instances
    // ================================================================

    // Collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String category, ArrayList<String> identifiers)
    {
        // Returned when the query fails or yields no row. It sits just below Integer.MAX_VALUE, so
        // callers must compare against it explicitly instead of treating any large number as a
        // real count.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Restricts to the collection only through the collection column of
            // collection_to_category; collections.collection itself is never compared. Only rows
            // whose item is among the given identifiers are counted.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            // The identifier list is spliced into the SQL text here, not bound. Only the values in
            // args fill the ? placeholders, and they must follow the order in which the
            // placeholders appear.
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // COUNT always yields exactly one row, so an empty cursor is treated as failure rather
            // than as zero.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String category, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            // LIMIT ?, 1 treats the first value as a zero-based offset, so index 0 is the first
            // matching row. rawQuery binds strings only, hence the formatting.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // An index at or past the number of matching rows returns no row, and the method
            // returns null.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            // If attr is null, putAll throws, and the catch turns the whole call into null. A row
            // with unreadable attributes therefore looks the same as a missing row.
            dataDict.putAll(attr);
            // Every unit gets the fixed kind "collection" and the caller's collectionName rather
            // than a value read from the row.
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Filters on series rather than item, and also requires the row to belong to the membership
     * within the collection. Both subqueries must match.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String category, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            // collectionName is bound a second time because the membership subquery matches on its
            // own collection column. Dropping either copy shifts every later placeholder.
            args.add(collectionName);
            args.add(membership);
            // location is the offset and length is the maximum row count. For example, location 20
            // and length 10 returns the matching rows at offsets 20 through 29, or fewer near the
            // end. Both are cast to int before formatting.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            // moveToFirst is false when there are no rows, so an empty list means nothing matched,
            // while null means the query or a row conversion failed.
            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            // One failing row discards the units already collected; the caller gets null, not a
            // partial list.
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            // The two %s slots are filled in order: the IN list first, then the ORDER BY clause.
            // Swapping them puts the sort text inside IN ( ).
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            // The offset applies after ORDER BY, so the same index picks a different row under a
            // different sort rule.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filters as the unsorted range method, but rows are taken in the order the sort rule
     * gives before the offset and count apply.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_category" +
                " WHERE collection = ? AND category = ?" +
                " )" +
                " )" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND series IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    // in the collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, ArrayList<String> identifiers)
    {
        // Same sentinel as the category count; a real count never reaches it.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Filters on collections.collection directly, with no category or membership table
            // involved.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> identifiers)
    {
        try {
            // Paging here relies on the row order SQLite returns. The WithSortRule variant fixes
            // the order with ORDER BY.
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            // No row at this offset means the index is past the last match, and null is returned.
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filter as the unsorted index lookup, with the row chosen after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Range form of the plain collection filter; location and length map to LIMIT offset, count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Sorted range form; the ORDER BY clause comes before LIMIT in the text, as SQLite requires.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    // belonging to the membership in the collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, String membership, ArrayList<String> identifiers)
    {
        // Shares its name with the two-argument count; passing membership selects this overload.
        final int kError = Integer.MAX_VALUE - 1;

        try {
            // Requires both collections.collection and a membership row for the same collection,
            // so a row can match one condition and still be excluded.
            String query =
                "SELECT COUNT(id)" +
                " FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            // Three values in placeholder order: the outer collection, then the collection and
            // membership of the subquery.
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return kError;
            }

            cursor.moveToFirst();
            int numberOfDisplayUnits = cursor.getInt(0);

            cursor.close();

            return numberOfDisplayUnits;
        }
        catch (Exception e) {
            return kError;
        }
    }

    /**
     * Overload of the plain index lookup; the extra membership argument narrows the rows before
     * the offset applies.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            // The offset is bound last because LIMIT is the last placeholder in the text.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered single lookup with the row chosen after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, 1";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) { // error
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String kind = "collection";
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(attr);
            DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

            cursor.close();

            return displayUnit;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered range; an empty result comes back as an empty list, not null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String collectionName, String membership, ArrayList<String> identifiers)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String sql = String.format(query, where);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            // For example, location 0 and length 5 returns at most the first five matching rows.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered sorted range. Its args match the unsorted form because the sort clause
     * is spliced in as text, not bound.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String collectionName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try {
            String query =
                "SELECT id, attr FROM collections" +
                " WHERE collection = ?" +
                " AND id IN" +
                " (" +
                " SELECT id FROM" +
                " (" +
                " SELECT id FROM collection_to_membership" +
                " WHERE collection = ? AND membership = ?" +
                " )" +
                " )" +
                " AND item IN (%s)" +
                " ORDER BY %s" +
                " LIMIT ?, ?";

            String where = this.getInClauseForIdentifiers(identifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(query, where, order);

            ArrayList<String> args = new ArrayList<String>();
            args.add(collectionName);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String kind = "collection";
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, kind, collectionName, dataDict);

                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        }
        catch (Exception e) {
            return null;
        }
    }

}
