package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads showcase entries from two sources, the main database and one attached as aux. Each id's
 * attr JSON from either side is merged into one DisplayUnit, and an id that exists only in
 * aux.showcases still appears.
 */
public class CatalogDAO {

	/**
	 * Every query names aux tables, so this database must have another attached as aux. Otherwise
	 * rawQuery throws, and the methods return null or the count failure value.
	 */
	protected SQLiteDatabase mDatabase;

	// - showcases

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule sortRule) {
		try {
			// The outer query has no ORDER BY, so the LIMIT offset counts over whatever order the
			// union produces. Branch one yields main rows with matching aux attrs. Branch two
			// yields aux rows with no main match. An id in both tables comes out once, from branch
			// one, as long as id is unique within each table.
			String sql = "SELECT id, attr1, attr2 FROM ( " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
									") " +
								") ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
							") b ON a.id = b.id " +
							"UNION ALL " +
								"SELECT a.id AS id, attr1, attr2 FROM ( " +
									"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
								") a LEFT JOIN ( " +
									"SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
								") b ON a.id = b.id WHERE b.id is NULL " +
						") LIMIT ?, 1";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			// The second argument is true only for the clause placed in the aux-only branch.
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			// The order clauses are spliced into the SQL text, not bound, and the whole string
			// passes through String.format. Any literal % later added to this SQL must be written
			// as %% or formatting breaks.
			sql = String.format(sql, order1, order2);
			// Values bind to the ? marks in text order: showcase and membership for the membership
			// subquery, then showcase for the aux join, the aux-only branch and its main join,
			// then the offset.
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(membership);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			// An index at or past the end of the combined rows leaves the cursor empty and yields
			// null. Any exception also yields null.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			// Putting dict2 last lets keys from aux.showcases overwrite the same keys from the
			// main table.
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Same union as the sorted variant, with no ORDER BY anywhere, so rows come in whatever order
     * SQLite produces. Here the main showcases rows are also filtered by showcase.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName, String membership) {
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                                "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( " +
                                    "SELECT id FROM ( " +
                                        "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                                    ") " +
                                ") " +
                            ") a LEFT JOIN ( " +
                                "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                                    "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                                ") a LEFT JOIN ( " +
                                    "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                                ") b ON a.id = b.id WHERE b.id is NULL " +
                        ") LIMIT ?, ?";
            // Eight values for eight ? marks: showcase for the main table, showcase and membership
            // for the membership subquery, three more showcase values, then offset and count.
            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membership);
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(showcaseName);
            // SQLite reads LIMIT a, b as offset a, count b. Location 20 with length 10 returns the
            // 21st through 30th rows, and a negative length removes the upper bound. The casts are
            // there because %d accepts only integral types.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // An empty list means no rows matched. Null, from the catch, means the query or JSON
            // handling failed.
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String itemName = cursor.getString(0);
                    String jsonString1 = cursor.getString(1);
                    String jsonString2 = cursor.getString(2);
                    HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
                    HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Range form of getDisplayUnitAtIndexInShowcaseOfNameWithSortRule: same SQL and binding order,
	 * ending in offset and count instead of a single row.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String membership, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
									") " +
								") ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
							") b ON a.id = b.id " +
							"UNION ALL " +
								"SELECT a.id AS id, attr1, attr2 FROM ( " +
									"SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
								") a LEFT JOIN ( " +
									"SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
								") b ON a.id = b.id WHERE b.id is NULL " +
						") LIMIT ?, ?";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(membership);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(showcaseName);
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			// moveToFirst returns false on an empty cursor, so the loop is skipped and an empty
			// list is returned.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Counts ids for a showcase and category whose mapping may sit in either the main or the aux
	 * showcase_to_category table. Each lookup goes through IN, so an id mapped in both tables is
	 * counted once per branch, not twice.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
		try {
			String sql = "SELECT COUNT(id) FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
						") a LEFT JOIN ( " +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM ( " +
										"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
										"UNION ALL " +
										"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
									") " +
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					")";
			// Sixteen values: four id subqueries, each reading two mapping tables, each needing
			// showcase and category (4 × 2 × 2 = 16).
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			// COUNT without GROUP BY always returns one row, so the failure value normally comes
			// from the catch, not from this branch.
			if (cursor.getCount() == 0) {
				cursor.close();
				// Failure returns 2147483646 (Integer.MAX_VALUE - 1), not 0. Callers cannot tell
				// it apart from a real count of that size.
				return 2147483646;
			}
			cursor.moveToFirst();
			int numberOfDisplayUnits = cursor.getInt(0);
			cursor.close();
			return numberOfDisplayUnits;
		} catch (Exception e) {
			return 2147483646;
		}
	}

	/**
	 * Same union as the count method, with each side ordered by rowid. Valid indexes run from 0 to
	 * that count minus 1, provided the data does not change between the calls.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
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
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// The seventeenth value is the offset; index 0 selects the first row of the union.
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The sort clause orders only the leading showcases subquery of each branch; the joined side
	 * is unordered. Here the IN lists are unions directly, not wrapped in a further subquery.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
								"UNION ALL " +
								"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
							") " +
							"ORDER BY %s " +
						") a LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
								"UNION ALL " +
								"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
							") " +
						") b ON a.id = b.id " +
						"UNION ALL " +
							"SELECT a.id AS id, attr1, attr2 FROM ( " +
								"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
								"ORDER BY %s " +
							") a LEFT JOIN ( " +
								"SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, 1";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// Seventeen values in all: sixteen showcase and category pairs, then the offset.
			params.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			String itemName = cursor.getString(0);
			String jsonString1 = cursor.getString(1);
			String jsonString2 = cursor.getString(2);
			HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
			HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
			HashMap<String, Object> dataDict = new HashMap<String, Object>();
			dataDict.putAll(dict1);
			dataDict.putAll(dict2);
			DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
			cursor.close();
			return displayUnit;
		} catch (Exception e) {
			// This is the only method here that logs the exception before returning null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Range over the same rowid-ordered union as getDisplayUnitAtIndexInShowcaseOfNameForCategory,
	 * so location and length line up with its single-index offsets.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM ( " +
						"SELECT a.id AS id, attr1, attr2 FROM ( " +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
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
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// Offset then count; with location 0 and length 5, the first five rows come back.
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			// The loop runs until isAfterLast, so every row in the requested window is converted,
			// with attr2 keys winning over attr1 keys in each unit.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sorted range form: order1 orders main showcases rows in branch one, and order2 orders
	 * aux-only rows in branch two.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, CatalogSortRule sortRule) {
		try {
			String sql = "SELECT id, attr1, attr2 FROM (" +
						"SELECT a.id AS id, attr1, attr2 FROM (" +
							"SELECT id,  attr AS attr1 FROM showcases WHERE id IN (" +
								"SELECT id FROM (" +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") ORDER BY %s " +
						") a LEFT JOIN (" +
							"SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
								"SELECT id FROM ( " +
									"SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
									"UNION ALL " +
									"SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
								") " +
							") " +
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
								") " +
							") b ON a.id = b.id WHERE b.id is NULL " +
					") LIMIT ?, ?";
			String order1 = this.getOrderClauseForSortRule(sortRule, false);
			String order2 = this.getOrderClauseForSortRule(sortRule, true);
			// Both %s marks are filled before the ? values bind, so the sort clause text must
			// itself contain no ? or % characters.
			sql = String.format(sql, order1, order2);
			ArrayList<String> params = new ArrayList<String>();
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			params.add(showcaseName);
			params.add(category);
			// The range values follow all sixteen pair values because LIMIT ?, ? is the last
			// placeholder pair in the text.
			params.add(String.format("%d", (int)range.location));
			params.add(String.format("%d", (int)range.length));
			Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String itemName = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String, Object>();
					dataDict.putAll(dict1);
					dataDict.putAll(dict2);
					DisplayUnit displayUnit = new DisplayUnit(itemName, "showcase", showcaseName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

}
