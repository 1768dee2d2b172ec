package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads catalog rows from the collections, collection_to_category and collection_to_membership
 * tables. Custom units and category links are written only to the attached aux schema. Every
 * method swallows exceptions and reports failure as null, false or a fixed count. mDatabase must
 * be open, with aux attached, before any call.
 */
public class CatalogDAO {

    protected SQLiteDatabase mDatabase;

    /**
     * Returns the zero-based index-th unit of the collection that is in the category and whose
     * item is among itemIdentifiers, in sort-rule order. Returns null when there is no such row or
     * on any error.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String collectionName, String category,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            // The %s slots become literal SQL text before execution; only the ? markers are bound.
            // No arguments are added for the identifiers, so the IN clause must carry its values
            // inline.
            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // rawQuery binds strings only, so the offset goes in as text, which SQLite converts to
            // an integer for LIMIT. LIMIT ?, 1 puts the offset first: index 5 skips five rows and
            // returns the sixth.
            args.add(String.format("%d", index));

            // Arguments bind by position: collection, then category, then offset. A null anywhere
            // in the list makes binding throw, and the catch turns that into a null result.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            // getCount executes the query. Zero rows means the index is past the last match, and
            // the method returns null.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                // The attr column holds a serialized dictionary. Copying it into a new map gives
                // each DisplayUnit its own HashMap. If parsing yields null, putAll throws and the
                // whole call returns null.
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String collectionName, String category,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // LIMIT offset, count: a range with location 20 and length 10 returns rows 21–30, or
            // fewer near the end. In SQLite a negative length removes the upper bound, and a
            // negative offset acts as 0.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            // The list is created only once the query has run. An exception on any later row
            // replaces it with null, so callers get every row or null, never a partial page.
            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(
            Range range, String collectionName, String category,
            ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            // There is no ORDER BY, so rows come in whatever order SQLite scans them. The same
            // range can select different units after the data changes.
            String query =
                    "SELECT id, attr FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(
            String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        // The failure value is Integer.MAX_VALUE - 1, not 0. COUNT always yields one row, so a
        // successful query returns the real count, including 0.
        int result = Integer.MAX_VALUE - 1;
        try {
            String query =
                    "SELECT COUNT(id) FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            // collectionName is bound twice, once per subquery. The list must follow the ? order:
            // collection, category, collection, membership.
            args.add(collectionName);
            args.add(membership);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    /**
     * Same as the overload above, with the added condition that the unit is listed under the
     * membership in collection_to_membership for this collection.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            // The offset is the fifth argument because it follows the four subquery placeholders.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(
            int index, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        DisplayUnit result = null;

        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, 1";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[] {}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String itemIdentifier = cursor.getString(0);
                HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                dataDict.putAll(attrDict);

                result = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);

                cursor.close();
            }

        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(
            Range range, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " ORDER BY %s" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);

            query = String.format(query, inClause, orderClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(
            Range range, String collectionName, String category, String membership,
            ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> results = null;
        try {
            String query =
                    "SELECT id, attr FROM collections WHERE id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " collection = ? AND category = ?" +
                    " )" +
                    " ) AND" +
                    " id IN (" +
                    " SELECT id FROM (" +
                    " SELECT id FROM collection_to_membership WHERE" +
                    " collection = ? AND membership = ?" +
                    " )" +
                    " ) AND" +
                    " item IN (%s)" +
                    " LIMIT ?, ?";

            String inClause = getInClauseForIdentifiers(itemIdentifiers);

            query = String.format(query, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);
            args.add(collectionName);
            args.add(membership);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String itemIdentifier = cursor.getString(0);
                    HashMap<String, Object> attrDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(attrDict);

                    DisplayUnit displayUnit = new DisplayUnit(itemIdentifier, "collection", collectionName, dataDict);
                    results.add(displayUnit);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    /*****************************************************************************
        Custom Display Units
     *****************************************************************************/

    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        try {
            // This writes only to aux, and the main collections table is left as is. Whether an
            // existing row is replaced depends on aux.collections' unique constraints. The data
            // dict is stored as JSON text in attr.
            String query = "INSERT OR REPLACE INTO aux.collections (id, collection, attr) VALUES (?, ?, ?)";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(collectionName);
            args.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // rawQuery only compiles the statement. The INSERT runs when the cursor is first
            // moved, so without moveToLast nothing is written. Any error lands in the empty catch
            // and is dropped without notice.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        DisplayUnit result = null;
        try {
            // The first branch takes each main row with its aux overlay, and attr2 is NULL when
            // there is none. The second branch adds an aux row only when no main row has that id,
            // leaving attr1 NULL. So a unit stored in either schema is found, and one stored in
            // both comes back merged rather than twice.
            String query =
                    "SELECT id, attr1, attr2 FROM (" +
                    " SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " a LEFT JOIN (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " b ON a.id = b.id UNION ALL" +
                    " SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " a LEFT JOIN (" +
                    " SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ?" +
                    " )" +
                    " b ON a.id = b.id WHERE b.id is NULL" +
                    " )";

            // The eight arguments fill the four id/collection pairs in textual order. Each side is
            // filtered before the join.
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                HashMap<String, Object> attrDict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attrDict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<String, Object>();
                // The order of putAll matters: aux values (attr2) go in after main values (attr1),
                // so a custom key overrides the catalog one. Example: main {"title":"A","price":1}
                // plus aux {"price":2} gives {"title":"A","price":2}.
                dataDict.putAll(attrDict1);
                dataDict.putAll(attrDict2);

                // The identifier comes from the parameter rather than column 0; the WHERE clauses
                // make them equal.
                result = new DisplayUnit(identifier, "collection", collectionName, dataDict);

                cursor.close();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor is what executes the DELETE. This affects aux rows only.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfName(String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE. Only units in aux go; catalog units in the main
            // table remain.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category)
    {
        try {
            // This deletes aux units whose id is linked to the category in
            // aux.collection_to_category. The links themselves are kept, and links in the main
            // table are not consulted.
            String query =
                    "DELETE FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(collectionName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

    }

    public void removeDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        try {
            String query = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        boolean result = false;
        try {
            // UNION ALL keeps duplicates, so a unit in both schemas counts 2. Only the test for a
            // count above 0 matters.
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collections WHERE id = ? AND collection = ?" +
                    " UNION ALL SELECT id FROM aux.collections WHERE id = ? AND collection = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(collectionName);
            args.add(identifier);
            args.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Collection is not checked: true if the id exists in any collection of either schema.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier)
    {
        boolean result = false;
        try {
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collections WHERE id = ?" +
                    " UNION ALL SELECT id FROM aux.collections WHERE id = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /*****************************************************************************
     Categories in Collections
     *****************************************************************************/

    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String query = "INSERT INTO aux.collection_to_category (id, collection, category) VALUES %s";

            // The VALUES clause needs one three-placeholder group per category, because the loop
            // adds id, owner and category in that order for each one. A count mismatch throws and
            // is dropped silently.
            String valuesClause = getValuesClauseForCategories(categories);
            query = String.format(query, valuesClause);
            ArrayList<String> args = new ArrayList<>();

            for (String category : categories) {
                args.add(displayUnit.getIdentifier());
                // getOwner() supplies the collection column, so links are keyed by the unit's
                // owner.
                args.add(displayUnit.getOwner());
                args.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the INSERT.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String query = "DELETE FROM aux.collection_to_category WHERE id = ? AND collection = ? AND category IN (%s)";

            // Categories are bound after id and owner, so the IN clause needs one placeholder per
            // category. Only aux links are removed; links in the main table still appear from
            // getCategoriesInCollectionsForDisplayUnit.
            String inClause = getInClauseForCategories(categories);
            query = String.format(query, inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : categories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // Moving the cursor runs the DELETE.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        ArrayList<String> results = null;
        try {
            // UNION ALL keeps duplicates, so a category linked in both schemas is listed twice.
            // There is no ORDER BY.
            String query =
                    "SELECT category FROM (" +
                    " SELECT category FROM collection_to_category WHERE id = ? AND collection = ?" +
                    " UNION ALL SELECT category FROM aux.collection_to_category WHERE id = ? AND collection = ?" +
                    " )";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            // An empty list means no links were found; null means the query failed.
            results = new ArrayList<>();

            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String category = cursor.getString(0);
                    results.add(category);
                }
            }

            cursor.close();
        } catch (Exception e) {
            results = null;
        }
        return results;
    }

    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> searchCategories, DisplayUnit displayUnit)
    {
        boolean result = false;
        try {
            String query =
                    "SELECT COUNT(*) FROM (" +
                    " SELECT id FROM collection_to_category WHERE" +
                    " id = ? AND collection = ? AND category IN (%s)" +
                    " UNION ALL SELECT id FROM aux.collection_to_category WHERE" +
                    " id = ? AND collection = ? AND category IN (%s)" +
                    " )";

            // The same IN clause fills both branches. The argument list repeats id, owner and the
            // categories for each branch, in placeholder order.
            String inClause = getInClauseForCategories(searchCategories);
            query = String.format(query, inClause, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : searchCategories) {
                args.add(category);
            }

            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            for (String category : searchCategories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                // A single matching link in either schema is enough for true.
                result = cursor.getInt(0) > 0;
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
