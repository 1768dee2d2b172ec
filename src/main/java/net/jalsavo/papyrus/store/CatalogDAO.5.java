package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units for a showcase by merging rows from the main database's showcases table with
 * rows from the attached aux database. Every query names aux tables, so the connection must have a
 * database attached under the name aux, or each call falls into its catch and returns its failure
 * value.
 */
public class CatalogDAO {

    /**
     * Used by every method and never assigned here, so it must be set and open before any call.
     */
    protected SQLiteDatabase mDatabase;

    /*!
     * @brief getNumberOfDisplayUnitsInShowcaseOfNameForCategory
     * @details 카테고리의 전시 컨텐츠 개수를 구한다.
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return int 구할 수 없으면 2147483646
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String membership) {
        int count = 0;

        try {
            // First arm: main rows whose id is in either database's showcase_to_category and also
            // in main's showcase_to_membership, left-joined to the aux row with the same id.
            // Second arm: aux rows with no category-matching main row. The anti-join checks main
            // rows by category only. An id that exists in main but fails the membership test is
            // therefore dropped from both arms, not picked up from aux. An aux-only id is never
            // checked against membership.
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ")";

            // Arguments bind positionally to the eighteen placeholders. Every pair is
            // (showcaseName, category) except the third, which is (showcaseName, membership) for
            // the membership subquery. Reordering the SQL means reordering these adds.
            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            // An aggregate query normally yields exactly one row, so the empty branch is a
            // fallback. Both it and the catch return 2147483646, one less than Integer.MAX_VALUE,
            // which callers must treat as "unknown", not as a real count.
            if (cursor.getCount() == 0) {
                cursor.close();
                count = 2147483646;
            } else {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            count = 2147483646;
        }

        return count;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForCategory
     * @details 카테고리의 인덱스에 해당하는 DisplayUnit을 전시회에서 가져온다.
     * @param int index
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String membership) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            // The offset is bound as the decimal text of index, after the eighteen category and
            // membership values.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                // Column 1 is the main database's attr and column 2 is the aux attr. For aux-only
                // rows the left join leaves column 1 NULL, and for main rows without an aux match
                // column 2 is NULL.
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String, Object> attr = new HashMap<>();
                // attr2 is applied second, so on a key present in both the aux value wins.
                // Swapping these two lines would flip that precedence.
                attr.putAll(attr1);
                attr.putAll(attr2);

                // The unit id is the showcases id, and "showcase" is passed as the unit's kind for
                // every unit built here.
                displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule
     * @details 카테고리의 인덱스에 해당하는 DisplayUnit을 전시회에서 정렬기준에 따라 가져온다.
     * @param int index
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @param CatalogSortRule sortRule
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName,
                                                                                    String category, String membership, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            // The two %s markers are filled by String.format below. A literal percent sign added
            // to this text would have to be written as %% or the format call would fail.
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, 1";

            // The first %s orders the main-database arm and the second orders the aux arm, hence
            // false then true. The returned clauses are spliced into the SQL text, not bound.
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);
            String order2ClauseFormat = getOrderClauseForSortRule(sortRule, true);

            sql = String.format(sql, order1ClauseFormat, order2ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String, Object> attr = new HashMap<>();
                attr.putAll(attr1);
                attr.putAll(attr2);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForCategory
     * @details 카테고리에 해당하는 DisplayUnit을 전시회에서 범위만큼 가져온다.
     * @param Range range
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @return ArrayList<DisplayUnit> 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category, String membership) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            // location and length are cast to int before formatting and fill the last two
            // placeholders, offset first, then count.
            args.add(String.format("%d", (int) range.location));

            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            // The list is created before reading, so no matching rows gives an empty list, while
            // any exception gives null. Callers can tell "nothing here" from "failed".
            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {

                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<>();
                    // As in the single-row lookup, aux attributes overwrite main ones with the
                    // same key.
                    attr.putAll(attr1);
                    attr.putAll(attr2);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule
     * @details 카테고리에 해당하는 DisplayUnit을 전시회에서 정렬기준에 따라 범위만큼 가져온다.
     * @param Range range
     * @param String showcaseName
     * @param String category
     * @param String membership
     * @param CatalogSortRule sortRule
     * @return ArrayList<DisplayUnit> 정렬된 데이터를 반환한다. 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName,
                                                                                                String category, String membership, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr1, attr2 FROM (" +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") AND id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                    ") " +
                    ") ORDER BY rowid " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") LIMIT ?, ?";

            // false fills the main-arm ORDER BY and true the aux-arm ORDER BY, in the order the %s
            // markers appear.
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);
            String order2ClauseFormat = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, order1ClauseFormat, order2ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(membership);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(showcaseName);
            args.add(category);

            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> attr = new HashMap<>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, attr);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }

    /*!
     * @brief getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers
     * @details 식별자들의 전시컨텐츠 개수를 가져온다.
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return int 구할 수 없으면 2147483646
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {
        int count = 0;

        try {
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND series IN (%s)";
            // The identifier list is formatted into the SQL text, so showcaseName is the only
            // bound argument here.
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                count = 2147483646;
            } else {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            count = 2147483646;
        }

        return count;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers
     * @details 식별자들의 해당 Index에 있는 컨텐츠를 전시회에서 가져온다.
     * @param int index
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> identifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, 1";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String id = cursor.getString(0);
                HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                // Copies the parsed attributes into a new map before handing them to DisplayUnit.
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(attr);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule
     * @details 식별자 중에서 index에 해당하는 컨텐츠를 전시회에서 정렬기준에 따라 가져온다.
     * @param int index
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @param CatalogSortRule sortRule
     * @return DisplayUnit 없으면 null 리턴
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName,
                                                                                              ArrayList<String> identifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            String order1ClauseFormat = getOrderClauseForSortRule(sortRule, false);

            sql = String.format(sql, identifiersAsClause, order1ClauseFormat);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(attr);

                displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);

                cursor.close();
            }
        } catch(Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    /*!
     * @brief getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers
     * @param Range range
     * @param String showcaseName
     * @param ArrayList<String> identifiers
     * @return ArrayList<DisplayUnit> 실패하면 null 리턴
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, ArrayList<String> identifiers) {
        ArrayList<DisplayUnit> displayUnits = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, ?";
            String identifiersAsClause = getInClauseForIdentifiers(identifiers);
            sql = String.format(sql, identifiersAsClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(attr);

                    DisplayUnit displayUnit = new DisplayUnit(id, "showcase", showcaseName, dataDict);

                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }

        return displayUnits;
    }
}
