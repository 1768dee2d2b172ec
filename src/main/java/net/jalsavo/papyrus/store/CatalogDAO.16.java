package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKString;

public class CatalogDAO {
	
	// Properties
	protected SQLiteDatabase mDatabase;
	
	/**
	 * Looks up a pane by id in both the main table and the attached "aux" schema. The first half
	 * of the UNION ALL yields the main row joined with any aux row. The second half yields an aux
	 * row only when no main row exists. So at most one row per id in each table gives at most one
	 * result row. Returns null when neither table has the id, or on any exception.
	 */
	public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			// All four placeholders take the same identifier, in the order they appear: main, aux,
			// aux, main. Adding a placeholder means adding a matching args entry at the right
			// position.
			String sql = "SELECT panes, attr1, attr2 FROM (" +
					" SELECT a.panes AS panes, attr1, attr2 FROM (" +
					" SELECT id, panes, attr AS attr1 FROM panes WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.panes AS panes, attr1, attr2 FROM (" +
					" SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, panes, attr AS attr1 FROM panes WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			// attr1 is the main table's attr and attr2 is the aux table's. Either may be NULL when
			// that side has no row, which is why both go through getDictionaryWithUTF8String.
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				// Order matters: aux attributes are put last, so on a duplicate key the aux value
				// replaces the main one.
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "panes", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the banners tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT banner, attr1, attr2 FROM (" +
					" SELECT a.banner AS banner, attr1, attr2 FROM (" +
					" SELECT id, banner, attr AS attr1 FROM banners WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.banner AS banner, attr1, attr2 FROM (" +
					" SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, banner, attr AS attr1 FROM banners WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				// Aux attributes go in second so they override main ones with the same key.
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "banner", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the showcases tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT showcase, attr1, attr2 FROM (" +
					" SELECT a.showcase AS showcase, attr1, attr2 FROM (" +
					" SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.showcase AS showcase, attr1, attr2 FROM (" +
					" SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "showcase", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Same main/aux merge as getDisplayUnitInPanesForIdentifier, over the collections tables. Aux
	 * attributes win on duplicate keys.
	 */
	public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT collection, attr1, attr2 FROM (" +
					" SELECT a.collection AS collection, attr1, attr2 FROM (" +
					" SELECT id, collection, attr AS attr1 FROM collections WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ?" +
					"	) b ON a.id = b.id UNION ALL" +
					"	SELECT a.collection AS collection, attr1, attr2 FROM (" +
					" SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ?" +
					"	) a LEFT JOIN (" +
					"	SELECT id, collection, attr AS attr1 FROM collections WHERE id = ?" +
					"	) b ON a.id = b.id WHERE b.id is NULL" +
					" ) ";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			args.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String name = cursor.getString(0);
				HashMap<String, Object> attrs1 = getDictionaryWithUTF8String(cursor.getString(1));
				HashMap<String, Object> attrs2 = getDictionaryWithUTF8String(cursor.getString(2));
				
				HashMap<String, Object> dataDict = new HashMap<String, Object>();
				
				dataDict.putAll(attrs1);
				dataDict.putAll(attrs2);
				
				result = new DisplayUnit(identifier, "collection", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The purchases column selects the kind of row. Returns null when no row matches, when series
	 * is null, or when attr is not a JSON object; each of these either finds no row or throws
	 * inside the try.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The filter value here is 'memberships', but the unit is named "membership". Keep the two
	 * apart when editing.
	 */
	public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'memberships'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(membership.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				// The name "membership" is singular even though the stored kind is 'memberships'.
				result = new DisplayUnit(identifier, "purchase", "membership", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'points'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(points.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "purchase", "points", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * The filter value is 'memberships' while the unit name is "membership", as in the purchase
	 * lookup.
	 */
	public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'memberships'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(membership.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "membership", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM promos WHERE id = ? AND promos = 'points'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(points.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "promo", "points", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "reading", "series", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			String sql = "SELECT id, attr FROM readings WHERE id = ? AND readings = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String attrs = cursor.getString(1);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "reading", "items", dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Returns null when there is no auxiliary row, but an empty map when the row exists with a
	 * NULL attr. Callers can tell "absent" from "present but empty".
	 */
	public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'products'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'series'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(series.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
		HashMap<String, Object> result;
		
		try {
			String sql = "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'items'";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String attrs = cursor.getString(0);
				result = getDictionaryWithUTF8String(attrs);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Only the first matching row is used; if several showcases list the item, which one is
	 * returned depends on row order.
	 */
	public DisplayUnit getDisplayUnitForItem(StoreItem item) {
		DisplayUnit result;
		
		try {
			// The aux rows have no item column, so each gets a literal '' to line up with the
			// UNION ALL.
			String sql = "SELECT id, showcase, attr FROM (SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcase) WHERE item = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = null;
			}
			else {
				cursor.moveToFirst();
				
				String identifier = cursor.getString(0);
				String name = cursor.getString(1);
				String attrs = cursor.getString(2);
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(attrs);
				result = new DisplayUnit(identifier, "showcase", name, dataDict);
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Any exception, including a null product or a released database, reports false, not an error.
	 */
	public boolean containsProduct(StoreProduct product) {
		boolean result;
		
		try {
			String sql = "SELECT COUNT(*) FROM products WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			// COUNT(*) yields one row; the count value, not the row count, decides the answer.
			if (cursor.getCount() == 0) {
				cursor.close();
				result = false;
			}
			else {
				cursor.moveToFirst();
				
				int count = cursor.getInt(0);
				
				if (count > 0)
					result = true;
				else
					result = false;
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	public boolean containsItem(StoreItem item) {
		boolean result;
		
		try {
			String sql = "SELECT COUNT(*) FROM items WHERE id = ?";
			ArrayList<String> args = new ArrayList<String>();
			
			args.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				result = false;
			}
			else {
				cursor.moveToFirst();
				
				int count = cursor.getInt(0);
				
				if (count > 0)
					result = true;
				else
					result = false;
				
				cursor.close();
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Builds the ORDER BY expression, without the keyword. RANDOM ignores the key entirely. Any
	 * order other than ASCENDING sorts descending.
	 */
	private String getOrderClauseForSortRule(CatalogSortRule sortRule, boolean useAuxiliary) {
		String result;
		
		if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)
			result = "RANDOM()";
		else {
			// Sort keys use hyphens while column names use underscores, e.g. "sale-price" becomes
			// "sale_price".
			String key = sortRule.sortKey.replace("-", "_");
			String order = (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ?
				"ASC": "DESC";
			ArrayList<String> keys = BKString.getComponentsSeparatedByString(sortRule.sortKey, ";");
			
			// "column;expression" form: "$_" in the expression stands for the column
			if (keys.size() == 2) {
				// Only the column part has hyphens replaced; the expression is used as written.
				// For example, "sale-price;IFNULL($_, 0)" with DESC gives "IFNULL(sale_price, 0)
				// DESC".
				key = keys.get(0).replace("-", "_");
				key = keys.get(1).replace("$_", key);
			}
			
			// For the auxiliary query the key is forced to id, but the chosen direction is kept,
			// e.g. "id DESC".
			if (useAuxiliary)
				key = "id";
			
			result = String.format("%s %s", key, order);
		}
		
		return result;
	}
	
	/**
	 * Returns one "?" per category, e.g. 3 categories give "?,?,?". An empty list gives "". The
	 * caller must bind exactly one argument per category, in list order.
	 */
	private String getInClauseForCategories(ArrayList<String> categories) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < categories.size(); i++) {
			if (i != 0)
				sb.append(",");
			
			sb.append("?");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns one "(?, ?, ?)" group per category, e.g. 2 categories give "(?, ?, ?),(?, ?, ?)".
	 * The caller must bind three arguments per category, so 2 categories need 6 arguments.
	 */
	private String getValuesClauseForCategories(ArrayList<String> categories) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < categories.size(); i++) {
			if (i != 0)
				sb.append(",");
			
			sb.append("(?, ?, ?)");
		}
		
		return sb.toString();
	}
	
	/**
	 * Unlike the two builders above, this inlines the values instead of using placeholders. Each
	 * is wrapped in double quotes with inner double quotes doubled, e.g. a"b becomes "a""b". An
	 * empty list gives "".
	 */
	private String getInClauseForIdentifiers(ArrayList<String> identifiers) {
		StringBuilder sb = new StringBuilder();
		
		for (String identifier : identifiers) {
			if (sb.length() > 0)
				sb.append(",");
			
			sb.append(String.format("\"%s\"", identifier.replace("\"", "\"\"")));
		}
		
		return sb.toString();
	}
	
	/**
	 * A null string yields a new empty map, which lets callers putAll the result without a null
	 * check. Text that parses to something other than a JSON object makes the cast throw. In every
	 * caller here that throw is caught and turned into a null result.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getDictionaryWithUTF8String(String string) {
		return (string != null)? (HashMap<String, Object>)BKJsonParser.parseText(string): new HashMap<String, Object>();
	}
	
	// Internals
	public void release() {
		// Safe to call more than once. After this, every lookup hits a null database inside its
		// try block and returns null or false.
		if (mDatabase != null)
			mDatabase.close();
		
		mDatabase = null;
	}
}
