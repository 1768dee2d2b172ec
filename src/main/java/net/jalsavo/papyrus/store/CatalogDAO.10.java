package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads catalog display units from the main database and from a database attached under the schema
 * name "aux", merging both views of each collection entry. Every query names aux tables directly,
 * so mDatabase must have aux attached; otherwise the query throws and each method returns its
 * failure value.
 */
public class CatalogDAO {
    /**
     * Every method reads through this handle and never opens or closes it; each closes only the
     * cursor it creates.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns the entry at zero-based position index among the entries of collectionName filed
     * under category in either database, ordered by sortRule within each half of the result.
     * Returns null both when index is past the last entry and when the query or attribute parsing
     * fails, so a caller cannot tell the two apart.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(
            int index,
            String collectionName,
            String category,
            CatalogSortRule sortRule)
    {
        DisplayUnit outputDisplayUnit = null;

        // Any exception, from the query or from building the result, lands in the catch below and
        // yields null.
        try
        {
            // Rows of the main database joined with their auxiliary attributes,
            // followed by the rows that exist only in the auxiliary database.
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";

            // The sort clauses are spliced into the SQL text because a bound parameter can stand
            // only for a value, not an ORDER BY expression; whatever these calls return runs
            // verbatim. The first orders the rows present in the main database, the second the
            // rows found only in aux.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // Must run before rawQuery. The two %s markers are filled in text order: first the
            // main-database ORDER BY, then the aux-only ORDER BY. The query holds no other percent
            // sign; a literal % added later, for example in a LIKE pattern, would have to be
            // written %%.
            query1 = String.format(query1, orderClause, auxOrderClause);

            // Binds are positional and must match the ? markers in text order. Each of the four id
            // filters has two (collection, category) pairs, one for the main mapping table and one
            // for aux, so there are 4 x 2 x 2 = 16 values, followed by the LIMIT offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // LIMIT ?, 1 takes the offset first, so index 0 is the first row and index 5 skips
            // five rows. No ORDER BY spans the UNION ALL, so the sort rule never orders both
            // halves together.
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // An index at or beyond the number of matching rows gives an empty cursor, reported as
            // null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            // A new cursor sits before its first row, so it must be moved before any column is
            // read.
            cursor1.moveToFirst();

            // Column positions follow the outer SELECT: 0 is id, 1 is attr1 from the main
            // database, 2 is attr2 from aux.
            String identifier = cursor1.getString(0);
            // In the main-database half attr2 is NULL when aux has no row for the id; in the
            // aux-only half attr1 is always NULL, because that half keeps only rows whose join to
            // the main database found nothing.
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            // attr2 is merged last, so aux values replace main values under the same key: {title:
            // A, price: 1} merged with {price: 2} gives {title: A, price: 2}.
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            data.putAll(attr2);

            // The type is always "collection", and the collection name comes from the argument,
            // not from the row.
            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }


    /**
     * Returns up to range.length entries starting at zero-based position range.location.
     * Main-database rows are ordered by main rowid and aux-only rows by aux rowid, with the main
     * half first in the UNION ALL. No match gives an empty list; only a failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(
            Range range,
            String collectionName,
            String category) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            // Each IN filter combines the main and aux mapping tables with UNION ALL. An id mapped
            // in both still matches its collections row once, because IN tests membership and does
            // not join.
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // Sixteen filter values (four id filters, each with a main and an aux (collection,
            // category) pair), then the offset and the row count for LIMIT ?, ?.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // LIMIT takes the offset first: location 20 with length 10 returns rows 20 through 29,
            // or fewer if the result runs out. Both values are narrowed to int before formatting.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Created before the cursor is walked, so a query with no rows returns an empty list
            // and not null.
            outputDisplayUnits = new ArrayList<>();

            // moveToFirst returns false for an empty cursor, which skips the loop.
            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // Same precedence as the single-entry lookup: aux attributes overwrite main
                    // ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // A failure partway through discards the rows collected so far; the method returns
            // null, never a partial list.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }


    /**
     * Same as the rowid range lookup, except that each half is ordered by the clause built from
     * sortRule. The main half is ordered by the first clause and the aux-only half by the second,
     * and no ORDER BY covers both.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(
            Range range,
            String collectionName,
            String category,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // Spliced as SQL text, since a bound parameter cannot hold an ORDER BY expression.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // The first %s goes to the main-database rows and the second to the aux-only rows.
            // Filling them does not move any ? marker, so the bind list below is unaffected.
            query1 = String.format(query1, orderClause, auxOrderClause);

            // Sixteen filter values, then the LIMIT offset and row count, in the order the ?
            // markers appear.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset first, then count: location 0 with length 50 returns the first 50 rows.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Stays empty, not null, when no rows match.
            outputDisplayUnits = new ArrayList<>();

            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // aux attributes override main ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // Any failure returns null instead of a partial list.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }


    /**
     * Counts the entries that the membership-filtered lookups below can address, so their valid
     * indices run from 0 to the count minus one. The membership filter applies only to rows
     * present in the main database; aux-only rows are counted whatever the membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(
            String collectionName,
            String category,
            String membership
    ) {
        // Every path below overwrites this value, so -1 is never returned.
        int outputCount = -1;

        try {
            // Selects the same rows as the membership-filtered lookups only to count their ids.
            // The attribute columns and the inner ORDER BY clauses do not change the count.
            String query1 =
                    "SELECT COUNT(id) FROM (                                 " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       ";

            // Binds follow the ? markers: the first id filter's two (collection, category) pairs,
            // then the (collection, membership) pair, then the six pairs of the remaining three
            // filters. That makes 18 values, with no LIMIT.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            // The only place membership is bound; it filters the main-database half alone.
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // COUNT over an empty set still returns one row holding 0, so no matches reports 0.
            // This branch covers only a cursor with no rows at all and returns Integer.MAX_VALUE -
            // 1, the same value as a failure.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return Integer.MAX_VALUE - 1;
            }

            // Moves to the single aggregate row before reading it.
            cursor1.moveToFirst();
            outputCount = (int)cursor1.getInt(0);

            cursor1.close();
        }
        catch (Exception e)
        {
            // Failure reports Integer.MAX_VALUE - 1, not 0 or -1.
            outputCount = Integer.MAX_VALUE - 1;
        }

        return outputCount;
    }


    /**
     * Returns the entry at zero-based index among those counted by
     * getNumberOfDisplayUnitsInCollectionOfNameForCategory with the same arguments, ordered by
     * rowid within each half. Returns null past the end and on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(
            int index,
            String collectionName,
            String category,
            String membership)
    {
        DisplayUnit outputDisplayUnit = null;

        try
        {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";

            // The same 18 filter values, in the same order as the count query with membership
            // sixth, then the LIMIT offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset for LIMIT ?, 1: index 3 skips three rows and returns the fourth.
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Past the last entry the cursor is empty and the result is null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            cursor1.moveToFirst();

            String identifier = cursor1.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            // attr1 is NULL for aux-only rows; attr2 is NULL for main rows that have no aux
            // counterpart.
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            // Merged after attr1, so aux values win on duplicate keys.
            data.putAll(attr2);

            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }


    /**
     * Membership-filtered single-entry lookup, ordered by sortRule within each half. Here the
     * inner filters apply IN directly to the UNION ALL without a wrapping SELECT; the ids they
     * match are the same.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(
            int index,
            String collectionName,
            String category,
            String membership,
            CatalogSortRule sortRule)
    {
        DisplayUnit outputDisplayUnit = null;

        try
        {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM collection_to_category   " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "            UNION ALL                               " +
                    "            SELECT id FROM aux.collection_to_category    " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY %s                                     " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM collection_to_category   " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "            UNION ALL                               " +
                    "            SELECT id FROM aux.collection_to_category    " +
                    "            WHERE collection = ?                    " +
                    "            AND category = ?                        " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "   )                                                    " +
                    "   ORDER BY %s                                          " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, 1                                              ";


            // The first clause orders the membership-filtered main rows, the second the aux-only
            // rows. Both are inserted as SQL text.
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);

            // Must run before rawQuery, so the query sent to SQLite holds no %s marker.
            query1 = String.format(query1, orderClause, auxOrderClause);


            // Only the order of the ? markers matters, so this list matches the count query even
            // though the filters are written differently: 18 filter values with membership sixth,
            // then the offset.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(String.format("%d", index));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // An index past the last entry gives an empty cursor and null.
            if (cursor1.getCount() == 0)
            {
                cursor1.close();
                return null;
            }

            cursor1.moveToFirst();

            String identifier = cursor1.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.putAll(attr1);
            // aux attributes override main ones with the same key.
            data.putAll(attr2);

            outputDisplayUnit = new DisplayUnit(identifier, "collection", collectionName, data);

            cursor1.close();
        }
        catch (Exception e)
        {
            outputDisplayUnit = null;
        }

        return outputDisplayUnit;
    }



    /**
     * Membership-filtered range lookup, ordered by rowid within each half. It pages over the rows
     * counted by getNumberOfDisplayUnitsInCollectionOfNameForCategory: with a count of 45 and
     * pages of 20, the last page is location 40, length 20, and it returns 5 rows.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(
            Range range,
            String collectionName,
            String category,
            String membership) {
        ArrayList<DisplayUnit> outputDisplayUnits = null;

        try {
            String query1 =
                    "SELECT                                                  " +
                    "	id,                                                  " +
                    "    attr1,                                              " +
                    "    attr2                                               " +
                    "FROM (                                                  " +
                    "    SELECT                                              " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "    FROM (                                              " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr1                               " +
                    "        FROM collections                                " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        AND id IN (                                     " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id                               " +
                    "                FROM collection_to_membership           " +
                    "                WHERE collection = ?                    " +
                    "                AND membership = ?                      " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) a                                                 " +
                    "    LEFT JOIN (                                         " +
                    "        SELECT                                          " +
                    "            id,                                         " +
                    "            attr AS attr2                               " +
                    "        FROM aux.collections                             " +
                    "        WHERE id IN (                                   " +
                    "            SELECT id FROM (                            " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "        )                                               " +
                    "        ORDER BY rowid                                  " +
                    "    ) b ON a.id = b.id                                  " +
                    "UNION ALL                                               " +
                    "SELECT                                                  " +
                    "        a.id AS id,                                     " +
                    "        attr1,                                          " +
                    "        attr2                                           " +
                    "FROM (                                                  " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr2                                    " +
                    "   FROM aux.collections                                      " +
                    "    WHERE id IN (                                       " +
                    "       SELECT id FROM (                                 " +
                    "           SELECT id FROM collection_to_category        " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "           UNION ALL                                    " +
                    "           SELECT id FROM aux.collection_to_category         " +
                    "           WHERE collection = ?                         " +
                    "           AND category = ?                             " +
                    "       )                                                " +
                    "   )                                                    " +
                    "   ORDER BY rowid                                       " +
                    ") a                                                     " +
                    "LEFT JOIN (                                             " +
                    "   SELECT                                               " +
                    "       id,                                              " +
                    "       attr AS attr1                                    " +
                    "       FROM collections                                 " +
                    "       WHERE id IN (                                    " +
                    "           SELECT id FROM (                             " +
                    "                SELECT id FROM collection_to_category   " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "                UNION ALL                               " +
                    "                SELECT id FROM aux.collection_to_category    " +
                    "                WHERE collection = ?                    " +
                    "                AND category = ?                        " +
                    "            )                                           " +
                    "       )                                                " +
                    "       ORDER BY rowid                                   " +
                    "   ) b ON a.id = b.id                                   " +
                    "WHERE b.id is NULL                                      " +
                    ")                                                       " +
                    "LIMIT ?, ?                                              ";

            // The same 18 filter values as the count query, with membership sixth, then the LIMIT
            // offset and row count.
            ArrayList<String> binds = new ArrayList<>();
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(membership);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            binds.add(collectionName);
            binds.add(category);
            // Offset first, then count.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));

            Cursor cursor1 = mDatabase.rawQuery(query1, binds.toArray(new String[]{}));

            // Stays empty, not null, when nothing matches or the range starts past the end.
            outputDisplayUnits = new ArrayList<>();

            if (cursor1.moveToFirst()) {

                while (!cursor1.isAfterLast()) {

                    String identifier = cursor1.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor1.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor1.getString(2));

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.putAll(attr1);
                    // aux attributes override main ones with the same key.
                    data.putAll(attr2);

                    DisplayUnit du = new DisplayUnit(identifier, "collection", collectionName, data);
                    outputDisplayUnits.add(du);

                    cursor1.moveToNext();
                }
            }

            cursor1.close();

        } catch (Exception e) {
            // Any failure returns null instead of the rows read so far.
            outputDisplayUnits = null;
        }

        return outputDisplayUnits;
    }
}
