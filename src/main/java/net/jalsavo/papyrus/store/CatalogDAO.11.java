package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Catalog queries over the main database plus a second database attached under the schema name
 * aux. The category queries read aux.* tables, so without that attachment they fail and return
 * null or the count sentinel.
 */
public class CatalogDAO {
	protected SQLiteDatabase mDatabase;

	// Rows of the main and the attached aux database are merged: main rows joined with their aux
	// attributes, followed by aux-only rows.
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range,
																								  String collectionName, String categoryName,
																								  String membershipName,
																								  CatalogSortRule sortRule) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			// Membership is checked only for main-database rows, against the main
			// collection_to_membership table; aux-only rows are filtered by category alone. The
			// template passes through String.format, so a literal percent sign in it would have to
			// be written %%.
			final String sql = "SELECT id, attr1, attr2 FROM ("
					+ "SELECT a.id AS id, attr1, attr2 FROM "

					+ "(SELECT id, attr AS attr1 FROM collections WHERE id IN "
					+ "(SELECT id FROM "
					+ "(SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) "
					+ "AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN "
					+ "(SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b "
					+ "ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM "
					+ "( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN "
					+ "( SELECT id, attr AS attr1 FROM collections WHERE id IN "
					+ "( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? "
					+ "UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid ) b "
					+ "ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";

			// Sort clauses are spliced into the SQL text because ORDER BY terms can't be bound as
			// parameters. The first fills the main-row subquery and the second the aux-only
			// subquery.
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			String sqlFormat = sql;
			String statement = String.format(sqlFormat, orderClauseForSortRule, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Bound in the order the ? marks appear. The main rows take six (two
			// collection/category pairs and the collection/membership pair), then each of the
			// three other subqueries takes four. That makes 18 in all before the two LIMIT values.
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(membershipName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			selectionArgs.add(collectionName);
			selectionArgs.add(categoryName);
			// LIMIT takes the offset first, then the count. A range at location 40 with length 20
			// yields rows 41 to 60 of the combined list.
			selectionArgs.add(String.format("%d", (int)range.location));
			selectionArgs.add(String.format("%d", (int)range.length));

			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));
			displayUnits = new ArrayList<DisplayUnit>();
			// With no rows the loop doesn't run and an empty list comes back; null here only means
			// an exception was caught.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					String identifier = cursor.getString(0);
					String jsonString1 = cursor.getString(1);
					String jsonString2 = cursor.getString(2);
					HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
					HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
					HashMap<String, Object> dataDict = new HashMap<String,Object>();
					// Aux attributes go in last, so for a key present in both maps the aux value
					// wins. Aux-only rows have no attr1 and unmatched main rows have no attr2. If
					// getDictionaryWithUTF8String returned null for those, HashMap.putAll would
					// throw and the call would return null via the catch.
					dataDict.putAll(dataDict1);
					dataDict.putAll(dataDict2);
					DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
					displayUnits.add(displayUnit);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		catch (Exception e) {
			// Any failure ends here, including a missing aux schema or a mismatch between ? marks
			// and bound arguments.
			displayUnits = null;
		}

		return displayUnits;
	}


	// Returns 2147483646 when the count can't be determined.
	public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categoryNames) {
		int numberOfDisplayUnits;

		try {
			// The same main-plus-aux-only merge as the range queries, counted, so the total lines
			// up with the pages those queries return.
			final String sql = "SELECT COUNT(id) FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) ";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Each of the eight subquery filters binds collectionName, then one value per
			// category. The placeholder list must therefore hold exactly one ? per name, in the
			// same order. With 3 categories that is 8 × (1 + 3) = 32 arguments.
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// COUNT always yields one row, even when nothing matches, so zero matches give 0 here,
			// not the sentinel.
			if (cursor.getCount() == 0) {
				numberOfDisplayUnits = 2147483646;
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				numberOfDisplayUnits = cursor.getInt(0);
				cursor.close();
			}
		}
		catch (Exception e) {
			numberOfDisplayUnits = 2147483646;
		}

		return numberOfDisplayUnits;
	}

	/**
	 * Zero-based index into the merged list, with both halves in rowid order. Returns null when
	 * the index is past the end or the query fails.
	 */
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categoryNames) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, 1";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			// The offset is bound last, matching "LIMIT ?, 1". With 3 categories it is argument
			// 33.
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString1 = cursor.getString(1);
				String jsonString2 = cursor.getString(2);
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
				HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				dataDict.putAll(dataDict2);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

	/**
	 * Zero-based index into the merged list, with main rows ordered by the sort rule. Returns null
	 * when the index is past the end or the query fails.
	 */
	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName,
																						ArrayList<String> categoryNames,
																						CatalogSortRule sortRule) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY rowid ) b ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") ORDER BY rowid ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") "
					+ ") "
					+ "ORDER BY %s ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, 1";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			String sqlFormat = sql ;
			// The ten %s slots are filled in text order: two category lists, the main order
			// clause, six more category lists, then the auxiliary order clause in the last
			// subquery. Moving a slot in the SQL means reordering these arguments to match.
			String statement = String.format(sqlFormat, categoryPlaceholders, categoryPlaceholders, orderClauseForSortRule, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Four pairs, one per subquery, each binding collectionName and then every category
			// name. Together they match the eight "collection = ? AND category IN (...)" groups in
			// text order, the same total as the eight-iteration loop in the unsorted variants.
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString1 = cursor.getString(1);
				String jsonString2 = cursor.getString(2);
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
				HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				dataDict.putAll(dataDict2);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range,
																						String collectionName, ArrayList<String> categoryNames) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) b ON a.id = b.id "
					+ "UNION ALL "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY rowid ) a "
					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String statement = String.format(sql, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			for (int i = 0; i < 8; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			// Offset, then count, for "LIMIT ?, ?". With 3 categories these are arguments 33 and
			// 34.
			selectionArgs.add(String.format("%d", range.location));
			selectionArgs.add(String.format("%d", range.length));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// Unlike the membership range query, an empty page gives null here, the same value as
			// a failure.
			if (cursor.getCount() == 0) {
				displayUnits = null;
				cursor.close();
			} else {
				displayUnits = new ArrayList<DisplayUnit>();
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String identifier = cursor.getString(0);
						String jsonString1 = cursor.getString(1);
						String jsonString2 = cursor.getString(2);
						HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
						HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
						HashMap<String, Object> dataDict = new HashMap<String,Object>();
						dataDict.putAll(dataDict1);
						dataDict.putAll(dataDict2);
						DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
						displayUnits.add(displayUnit);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnits = null;
		}

		return displayUnits;
	}


	/**
	 * Sorted page of the merged list. An empty page and a failed query both return null.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range,
																									String collectionName,
																									ArrayList<String> categoryNames,
																									CatalogSortRule sortRule) {
		ArrayList<DisplayUnit> displayUnits;

		try {
			final String sql = "SELECT id, attr1, attr2 FROM ( "
					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id,  attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) "
					+ "ORDER BY %s ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) b ON a.id = b.id "

					+ "UNION ALL "

					+ "SELECT a.id AS id, attr1, attr2 FROM ( "
					+ "SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) "
					+ ") ) ORDER BY rowid ) a "

					+ "LEFT JOIN ( "
					+ "SELECT id, attr AS attr1 FROM collections WHERE id IN ( "
					+ "SELECT id FROM ( "
					+ "SELECT id FROM collection_to_category WHERE collection = ? AND category IN (%s) UNION ALL "
					+ "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category IN (%s) ) ) "
					+ "ORDER BY %s ) b ON a.id = b.id "
					+ "WHERE b.id is NULL ) "
					+ "LIMIT ?, ?";
			String categoryPlaceholders = this.getInClauseForCategories(categoryNames);
			String orderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, false);
			String auxiliaryOrderClauseForSortRule = this.getOrderClauseForSortRule(sortRule, true);
			String sqlFormat = sql ;
			// Same slot order as the single-row sorted lookup: the main order clause third, the
			// auxiliary clause tenth and last, category lists everywhere else.
			String statement = String.format(sqlFormat, categoryPlaceholders, categoryPlaceholders, orderClauseForSortRule, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, categoryPlaceholders, auxiliaryOrderClauseForSortRule);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Four pairs matching the eight collection/category groups in text order, as in the
			// single-row sorted lookup.
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			for (int i = 0; i < 2; i++) {
				selectionArgs.add(collectionName);
				for (String categoryName : categoryNames) {
					selectionArgs.add(categoryName);
				}
			}
			selectionArgs.add(String.format("%d", range.location));
			selectionArgs.add(String.format("%d", range.length));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			// An empty page gives null, the same value as a failure.
			if (cursor.getCount() == 0) {
				displayUnits = null;
				cursor.close();
			} else {
				displayUnits = new ArrayList<DisplayUnit>();
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String identifier = cursor.getString(0);
						String jsonString1 = cursor.getString(1);
						String jsonString2 = cursor.getString(2);
						HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString1);
						HashMap<String, Object> dataDict2 = this.getDictionaryWithUTF8String(jsonString2);
						HashMap<String, Object> dataDict = new HashMap<String,Object>();
						dataDict.putAll(dataDict1);
						dataDict.putAll(dataDict2);
						DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
						displayUnits.add(displayUnit);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			displayUnits = null;
		}

		return displayUnits;
	}



	/**
	 * Returns 2147483646 when the count can't be determined, the same sentinel as the category
	 * count.
	 */
	public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers) {
		int numberOfDisplayUnits;

		try {
			// Reads only the main database; series lookups don't merge in aux rows.
			final String sql = "SELECT COUNT(id) FROM collections WHERE collection = ? AND series IN (%s)";
			// Only collectionName and the offset are bound, so this IN list carries the series
			// identifiers as SQL text rather than as ? marks.
			String seriesPlaceholders = this.getInClauseForIdentifiers(seriesIdentifiers);
			String sqlFormat = sql ;
			String statement = String.format(sqlFormat, seriesPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(collectionName);
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				numberOfDisplayUnits = 2147483646;
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				numberOfDisplayUnits = cursor.getInt(0);
				cursor.close();
			}
		}
		catch (Exception e) {
			numberOfDisplayUnits = 2147483646;
		}

		return numberOfDisplayUnits;
	}

	public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
		DisplayUnit displayUnit;

		try {
			final String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, 1";
			String seriesPlaceholders = this.getInClauseForIdentifiers(seriesIdentifiers);
			String sqlFormat = sql ;
			String statement = String.format(sqlFormat, seriesPlaceholders);
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selectionArgs.add(collectionName);
			selectionArgs.add(String.format("%d", index));
			Cursor cursor = mDatabase.rawQuery(statement, selectionArgs.toArray(new String[0]));

			if (cursor.getCount() == 0) {
				displayUnit = null;
				cursor.close();
			} else {
				cursor.moveToFirst();
				String identifier = cursor.getString(0);
				String jsonString = cursor.getString(1);
				// A single attr column, with no aux overlay, unlike the category queries.
				HashMap<String, Object> dataDict1 = this.getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> dataDict = new HashMap<String,Object>();
				dataDict.putAll(dataDict1);
				displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			displayUnit = null;
		}

		return displayUnit;
	}

}
