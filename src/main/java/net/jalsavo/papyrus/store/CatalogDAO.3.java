package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.Range;

public class CatalogDAO {

    /**
     * Queries refer to tables as "aux.", so this database must have a second database attached
     * under the schema name aux. Rows in banners and showcases are only read here; this class
     * changes nothing but the aux tables.
     */
    protected SQLiteDatabase mDatabase;

    // Banner

    // 指定した項目をバナーに設定する。
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String bannerName) {
        // Every writer in this class runs its statement through rawQuery rather than execSQL. The
        // statement only executes when the cursor is first moved, so the moveToLast call is what
        // applies the insert. All writes go to the aux tables. Any exception is swallowed, so a
        // failed write gives no sign to the caller.
        try {
            // OR REPLACE lets a repeat call for a conflicting aux row overwrite it instead of
            // failing. The attributes are stored as JSON text written from the unit's data
            // dictionary.
            String queryString = "INSERT OR REPLACE INTO aux.banners (id, banner, attr) VALUES (?, ?, ?)";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(bannerName);
            queryArgs.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーに指定されている項目を取得する。
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        DisplayUnit displayUnit;
        try {
            // This merges the two tables into one row per id. The first half takes every main row
            // and LEFT JOINs any aux row with the same id, so attr2 may be NULL. The second half
            // adds aux rows that have no main counterpart, so attr1 is NULL there. The eight
            // arguments follow that order in pairs of (id, banner).
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                // attr2 is applied after attr1, so a key found in both the aux and main attributes
                // takes the aux value. Swapping these two lines would let main data win.
                attr.putAll(attr2);
                // The unit is built with type "banner" and the banner name as its owner. The
                // identifier comes from the argument, not from the row.
                displayUnit = new DisplayUnit(identifier, "banner", bannerName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // バナーから指定した項目を削除する。
    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        try {
            // Only the aux row is removed. A matching row in banners stays, so the has and get
            // methods can still find the item afterwards.
            String queryString = "DELETE FROM aux.banners WHERE id = ? AND banner = ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーから項目を削除する。
    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        try {
            String queryString = "DELETE FROM aux.banners WHERE banner = ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // バナーから指定したカテゴリーに属する項目を削除する。
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        try {
            // The subquery selects ids by banner and category, but the outer DELETE matches on id
            // alone. An id listed under this banner and category is therefore removed from
            // aux.banners for every banner it appears in.
            String queryString = "DELETE FROM aux.banners WHERE id IN ( SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(bannerName);
            queryArgs.add(category);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    // 指定した項目がバナーに指定されているかどうか確認する。
    public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String bannerName) {
        boolean result;
        try {
            // UNION ALL keeps a row from each table, so an id in both counts 2. Only count > 0
            // matters here.
            String queryString = "SELECT COUNT(*) FROM ( SELECT id FROM banners WHERE id = ? AND banner = ? UNION ALL SELECT id FROM aux.banners WHERE id = ? AND banner = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            queryArgs.add(identifier);
            queryArgs.add(bannerName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // 指定した項目がどこかのバナーに指定されているかどうか確認する。
    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        boolean result;
        try {
            // This checks every banner in both tables, not one named banner.
            String queryString = "SELECT COUNT(*) FROM ( SELECT id FROM banners WHERE id = ? UNION ALL SELECT id FROM aux.banners WHERE id = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(identifier);
            queryArgs.add(identifier);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // getValuesClauseForCategories must produce one placeholder group per category, each
            // with three placeholders. The loop below adds three arguments per category in (id,
            // owner, category) order.
            String queryFormat = "INSERT INTO aux.banner_to_category (id, banner, category) VALUES %s";
            String valuesClause = getValuesClauseForCategories(categories);
            String queryString = String.format(queryFormat, valuesClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            for (String category: categories) {
                queryArgs.add(displayUnit.getIdentifier());
                // The banner column of banner_to_category receives the unit's owner, not a
                // separate banner name.
                queryArgs.add(displayUnit.getOwner());
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // The first two placeholders are id and owner; the IN list placeholders come after
            // them, one per category.
            String queryFormat = "DELETE FROM aux.banner_to_category WHERE id = ? AND banner = ? AND category IN (%s)";
            String inClause = getInClauseForCategories(categories);
            String queryString = String.format(queryFormat, inClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {

        }
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> categories;
        try {
            // UNION ALL keeps duplicates, so a category stored in both tables appears twice. No
            // match gives an empty list; an exception gives null.
            String queryString = "SELECT category FROM ( SELECT category FROM banner_to_category WHERE id = ? AND banner = ? UNION ALL SELECT category FROM aux.banner_to_category WHERE id = ? AND banner = ? ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            categories = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    categories.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            categories = null;
        }
        return categories;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean result;
        try {
            String queryFormat = "SELECT COUNT(*) FROM (SELECT id FROM banner_to_category WHERE id = ? AND banner = ? AND category IN (%s) UNION ALL SELECT id FROM aux.banner_to_category WHERE id = ? AND banner = ? AND category IN (%s) ) ";
            String inClause = getInClauseForCategories(categories);
            // The same IN clause fills both %s slots. The argument list repeats id, owner and
            // categories once for each half, in the same order.
            String queryString = String.format(queryFormat, inClause, inClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            queryArgs.add(displayUnit.getIdentifier());
            queryArgs.add(displayUnit.getOwner());
            for (String category: categories) {
                queryArgs.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                result = false;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                result = (count > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // Showcase

    // ショーケースに登録された項目数を取得する。
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        int result;
        try {
            // Uses the same main-then-aux-only merge as the banner lookup, so an id present in
            // both tables is counted once. For example, main {A,B,C} and aux {B,D} give A, B, C,
            // D, a count of 4.
            String queryString = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // Integer.MAX_VALUE - 1 is returned both here and on any exception, so callers
                // cannot tell a failure from a real count by range alone.
                result = Integer.MAX_VALUE - 1;
            }
            else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    // 指定した位置の項目を取得する。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName) {
        DisplayUnit displayUnit;
        try {
            // The LIMIT takes the offset first and then a row count of 1. The index runs over the
            // combined list: main rows first, then aux-only rows. With main {A,B,C} and aux {B,D},
            // index 3 is D and index 4 returns null.
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            // Bind arguments are strings, so the index is formatted as text for the LIMIT offset.
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // 指定した位置の項目を指定したソートルールに従って取得する。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, CatalogSortRule sortRule) {
        DisplayUnit displayUnit;
        try {
            // The two %s slots are different ORDER BY clauses. The first applies to the main
            // subquery and the second to the aux-only subquery, so each half is ordered on its own
            // before the halves are concatenated.
            String queryFormat = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            // true selects the clause for the aux table. The two results must stay in this order
            // to match the %s slots in queryFormat.
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);
            String queryString = String.format(queryFormat, orderClause, auxOrderClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    // 指定した範囲の項目を取得する。
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, ?";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            // Range fields are cast to int before formatting. Location is the LIMIT offset and
            // length is the maximum number of rows returned.
            queryArgs.add(String.format("%d", (int) range.location));
            queryArgs.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            // No matching rows gives an empty list; only an exception gives null.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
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

    // 指定した範囲の項目を指定したソートルールに従って取得する。
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        ArrayList<DisplayUnit> displayUnits;
        try {
            String queryFormat = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, ?";
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String auxOrderClause = getOrderClauseForSortRule(sortRule, true);
            String queryString = String.format(queryFormat, orderClause, auxOrderClause);
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", (int) range.location));
            queryArgs.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap<String, Object>();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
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

    // ショーケースに登録された項目数を取得する。
    // 指定したメンバーシップ情報を保持する項目のみに絞り込んで項目数を取得する。
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String membership) {
        int result;
        try {
            // The membership filter applies only to the main half. Aux-only rows in the second
            // half are counted whatever their membership.
            String queryString = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            ArrayList<String> queryArgs = new ArrayList<String>();
            // The order must match the placeholders: showcase and showcase for the membership
            // subquery, membership, then three more showcase values for the joins.
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(membership);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = Integer.MAX_VALUE - 1;
            }
            else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = Integer.MAX_VALUE - 1;
        }
        return result;
    }

    // 指定した位置の項目を取得する。ショーケースに登録された項目のうち、指定したメンバーシップ情報を保持する項目のみを対象とする。
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String membership) {
        DisplayUnit displayUnit;
        try {
            // Main rows are ordered by rowid before the join. As in the count above, aux-only rows
            // are not filtered by membership, so the index range matches the count given for the
            // same showcase and membership.
            String queryString = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            ArrayList<String> queryArgs = new ArrayList<String>();
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(membership);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(showcaseName);
            queryArgs.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, queryArgs.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                displayUnit = null;
                cursor.close();
            }
            else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> attr = new HashMap<String, Object>();
                attr.putAll(attr1);
                attr.putAll(attr2);
                displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attr);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }
}
