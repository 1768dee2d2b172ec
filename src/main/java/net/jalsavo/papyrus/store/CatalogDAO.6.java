package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Read-only queries over the showcases table that turn matching rows into DisplayUnit objects.
 * Every query narrows rows to the given series identifiers and, depending on the method, also to a
 * membership, a category or both. Nothing is thrown to the caller: list and single-unit methods
 * return null on failure, and count methods return 2147483646.
 */
public class CatalogDAO {

    protected SQLiteDatabase mDatabase;

    // MARK: - Getting Showcase from Catalog Layer

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        // Returns one page of units from a showcase in sort-rule order. A page with no rows gives
        // an empty list, while any exception gives null, so callers must treat null and empty
        // differently.
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            // SQLite reads "LIMIT a, b" as offset a and count b, so location 20 with length 10
            // yields the 21st through 30th matching rows. The values are bound as text, which
            // SQLite accepts here because they convert to integers without loss.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    // If the attr column parses to null, putAll below throws. The catch then
                    // discards every unit read so far, and the method returns null.
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    // Copying into a new map gives each DisplayUnit its own top-level map, but the
                    // values inside are shared with the parsed map.
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units in a showcase that also belong to the membership. 2147483646 comes back both
     * when the query fails and when no row is returned, so a caller must check for it before using
     * the result as a count or a loop bound.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            // The showcase name is bound twice: once for showcases.showcase and once for the
            // membership subquery. The args must stay in the order of the ? marks in the template.
            args.add(showcaseName);
            args.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = 2147483646;
            }
            else {
                cursor.moveToFirst();
                number = (int)cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = 2147483646;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position among membership matches. Returns null when the
     * position is past the end or when the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            // There is no ORDER BY here, so SQLite decides which row sits at a given index. Use
            // the WithSortRule variant when positions must stay the same across calls.
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            // Index 0 is the first matching row, and "LIMIT ?, 1" returns at most one row.
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Same lookup as the unsorted index method, but positions follow the sort rule. Index n here
     * matches element n of the sorted range query for the same filters and rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of membership matches with no defined order. A page past the end gives an
     * empty list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Returns a page of membership matches in sort-rule order. Pass the same sort rule used for
     * index lookups so that pages and single lookups agree.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units in a category of the showcase. Here showcases.showcase is not compared; the
     * showcase name only filters showcase_to_category. Returns the same 2147483646 result on
     * failure or when no row comes back.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            // These bind to showcase_to_category.showcase and then category, in the order of the ?
            // marks.
            args.add(showcaseName);
            args.add(categoryName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = 2147483646;
            }
            else {
                cursor.moveToFirst();
                number = (int)cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = 2147483646;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position within a showcase category. Returns null past the
     * end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Sorted variant of the category index lookup, where the position follows the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of category matches with no defined order. A page past the end gives an empty
     * list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Returns a page of category matches in sort-rule order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    /**
     * Counts units listed both in the category and in the membership; an id must appear in both
     * subqueries to count. Returns the same 2147483646 result on failure or when no row comes
     * back.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        int number;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);

            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            // Four values fill four ? marks: the category pair first, then the membership pair,
            // matching the order of the subqueries in the template.
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                number = 2147483646;
            }
            else {
                cursor.moveToFirst();
                number = (int)cursor.getInt(0);
                cursor.close();
            }
        }
        catch (Exception e) {
            number = 2147483646;
        }
        return number;
    }

    /**
     * Returns the unit at a zero-based position among ids that are in both the category and the
     * membership. Returns null past the end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            // The offset goes last because the LIMIT mark follows every WHERE mark in the
            // template.
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Sorted variant of the category-and-membership index lookup.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(sqlTemplate, inClause, orderClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                displayUnit = null;
            }
            else {
                cursor.moveToFirst();
                String displayUnitId = cursor.getString(0);
                HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> metadata = new HashMap<String,Object>();
                metadata.putAll(attr);
                displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                cursor.close();
            }
        }
        catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Returns a page of ids in both the category and the membership, with no defined order. A page
     * past the end gives an empty list, and any failure gives null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            // SQLの準備
            String sqlTemplate = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String inClause = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(sqlTemplate, inClause);
            // SQLの実行
            ArrayList<String> args = new ArrayList<String>();
            args.add(showcaseName);
            args.add(categoryName);
            args.add(showcaseName);
            args.add(membershipName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[]{}));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst() == true) {
                while (cursor.isAfterLast() == false) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String,Object> attr = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> metadata = new HashMap<String,Object>();
                    metadata.putAll(attr);
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "showcase", showcaseName, metadata);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }


}
