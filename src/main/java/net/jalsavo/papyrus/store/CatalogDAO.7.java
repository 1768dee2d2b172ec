package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Read-only queries over the showcases table. Every DisplayUnit built here gets the kind
 * "showcase", the showcase name passed in, and its own copy of the row's parsed attr column. Any
 * exception, including a null mDatabase, is caught. Methods that return an object give null; count
 * methods give 2147483646.
 */
public class CatalogDAO {

    /**
     * Must be set and open before any query runs. If it is null, rawQuery throws inside the try
     * and the method takes its failure return.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns one page of showcase rows that match the category, the membership and any listed
     * series, in sort-rule order. An empty match gives an empty list. Only a failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(
            Range range, String showcaseName,
            String category, String userServiceName,
            ArrayList<String> seriesIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            // The ? markers bind in text order: showcase and category, then showcase and
            // membership, then offset and count. The binding list below must follow that order.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            // The IN list and ORDER BY text are spliced into the SQL before binding, because a
            // single ? can stand for neither a value list nor a column. The bindings assume this
            // spliced text adds no ? markers of its own.
            sql = String.format(sql,
                    getInClauseForIdentifiers(seriesIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            // The showcase name is bound a second time because each subquery needs it.
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            // SQLite reads "LIMIT a, b" as offset a, count b. For example, location 20 and length
            // 10 return the 21st to 30th rows. A negative count means no upper bound in SQLite.
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            // rawQuery accepts only String arguments, so the numbers were formatted as decimal
            // text above.
            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<DisplayUnit>();

            // moveToFirst is false for an empty result, and the list then stays empty rather than
            // null.
            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    // If the parser yields null for a row, putAll throws. That drops the whole
                    // page, and the method returns null.
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    // Each unit gets a fresh map, so it never shares the parser's map.
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Counts showcase rows for the item list. The WHERE clause matches the index and range queries
     * below that take no membership, so indexes from 0 to this count minus one select a row.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(
            String showcaseName,
            ArrayList<String> itemIdentifiers) {
        // 2147483646 is Integer.MAX_VALUE minus one. Callers get it both when no row comes back
        // and on any failure, so it cannot be told apart from a real count.
        int number = 2147483646;

        try {
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            // COUNT returns a single row, so this branch covers only a cursor with no rows.
            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return 2147483646;
        }

        return number;
    }

    /**
     * Returns the row at a zero-based index: index 3 gives the 4th match. With no ORDER BY, SQLite
     * does not fix the row order, so the same index may give a different row from one call to the
     * next.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(
            int index, String showcaseName,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            // null here means no row at that index. A failure also gives null, so callers cannot
            // tell the two apart.
            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Like the unsorted overload, but the sort rule fixes the order, so an index keeps pointing at
     * the same row while the data is unchanged.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns a page with no ORDER BY. Consecutive pages are not guaranteed to be disjoint or
     * complete.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcaseName,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Sorted page over the same filter as the count without membership. The ORDER BY comes before
     * LIMIT, so the whole match set is sorted and then sliced.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcaseName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * This overload also requires membership of the user service through showcase_to_membership.
     * Its filter matches the index and range overloads below that take userServiceName.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(
            String showcaseName, String userServiceName,
            ArrayList<String> itemIdentifiers) {
        int number = 2147483646;

        try {
            // Bind order is showcase, showcase, membership. Any offset or count markers come after
            // the spliced IN list.
            String sql = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return 2147483646;
        }

        return number;
    }

    /**
     * Zero-based, unsorted row lookup within the membership filter. Without ORDER BY, the row
     * order is not guaranteed.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(
            int index, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            // The offset is bound last because its ? comes after the spliced IN list in the SQL
            // text.
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Sorted form of the membership lookup. The ORDER BY text is spliced in after the IN list,
     * matching the two %s in order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Unsorted page within the membership filter. An empty match gives an empty list, and only a
     * failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(
            Range range, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Sorted page within the membership filter. Keep its WHERE clause in step with the count at
     * 247, so that page bounds worked out from that count stay valid.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
            Range range, String showcaseName,
            String userServiceName,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(showcaseName);
            bindings.add(userServiceName);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

    /**
     * Counts item rows linked to the category for this showcase. The showcase name filters
     * showcase_to_category here, not a column of showcases itself.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(
            String showcaseName, String category,
            ArrayList<String> itemIdentifiers) {
        int number = 2147483646;

        try {
            // Only two values are bound: the showcase and the category, both used inside the
            // subquery.
            String sql = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s)";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return number;
            }

            resultSet.moveToFirst();
            number = resultSet.getInt(0);

            resultSet.close();
        } catch (Exception e) {
            return 2147483646;
        }

        return number;
    }

    /**
     * Zero-based, unsorted lookup using the same filter as the category count. Without ORDER BY,
     * the order is not guaranteed.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(
            int index,
            String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Sorted category lookup. The index counts rows in sort-rule order.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            int index, String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers,
            CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers),
                    getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", index));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));

            if (resultSet.getCount() == 0) {
                resultSet.close();
                return displayUnit;
            }

            resultSet.moveToFirst();
            String identifier = resultSet.getString(0);
            String string = resultSet.getString(1);
            HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
            HashMap<String, Object> userInfoDict = new HashMap<>();
            userInfoDict.putAll(attributeDict);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Unsorted page over the category filter. The offset and count bind after the showcase and
     * category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
            Range range,
            String showcaseName,
            String category,
            ArrayList<String> itemIdentifiers) {
        ArrayList<DisplayUnit> displayUnitList = null;

        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, ?";
            sql = String.format(sql,
                    getInClauseForIdentifiers(itemIdentifiers));

            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(showcaseName);
            bindings.add(category);
            bindings.add(String.format("%d", (int) range.location));
            bindings.add(String.format("%d", (int) range.length));

            Cursor resultSet = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
            displayUnitList = new ArrayList<>();

            if (resultSet.moveToFirst()) {
                while (resultSet.isAfterLast() == false) {
                    String identifier = resultSet.getString(0);
                    String string = resultSet.getString(1);
                    HashMap<String, Object> attributeDict = getDictionaryWithUTF8String(string);
                    HashMap<String, Object> userInfoDict = new HashMap<>();
                    userInfoDict.putAll(attributeDict);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, userInfoDict);
                    displayUnitList.add(displayUnit);
                    resultSet.moveToNext();
                }
            }

            resultSet.close();
        } catch (Exception e) {
            return null;
        }

        return displayUnitList;
    }

}
