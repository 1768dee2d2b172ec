package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

/**
 * Catalog storage over one SQLite handle. Every write goes to tables in the attached "aux" schema.
 * Most reads union the aux table with the unqualified table of the same name and use the first
 * returned row. Failures are swallowed: setters do nothing and getters return null.
 */
public class CatalogDAO
{
	/**
	 * Must have a database attached under the name "aux" before any call; every write and most
	 * reads name aux tables directly.
	 */
	protected SQLiteDatabase mDatabase;
	
	/**
	 * Store name given to a paid product that has no store rows of its own.
	 */
	protected String mDefaultStore;
	
	////////////////////////////////////////////////////////////////////////////////////
	//	States
	
	public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier) {
		try {
			// Keeps one params row per identifier; a second call with the same id replaces the
			// first row.
			String sql = "INSERT OR REPLACE INTO aux.states (id, params) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(BKJsonWriter.stringWithDict(params));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			// rawQuery only prepares the statement; stepping the cursor is what runs the INSERT.
			// Without this move the write never happens. The same pattern is used for every write
			// below.
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Removes the saved params for one identifier; an unknown id deletes nothing and is not an
	 * error.
	 */
	public void resetStateParamsForIdentifier(String identifier) {
		try {
			String sql = "DELETE FROM aux.states WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public void resetAllStateParams() {
		try {
			// No placeholders, so the argument array is empty; this clears every saved state.
			String sql = "DELETE FROM aux.states";
			
			ArrayList<String> arguments = new ArrayList<String>();
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
		// Returns null when no row exists: moveToFirst fails on an empty cursor and getString then
		// throws, which the catch turns into null.
		HashMap<String, Object> params = null;
		
		try {
			String sql = "SELECT params FROM aux.states WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			params = getDictionaryWithUTF8String(string);
			
			cursor.close();
		}
		catch (Exception e) {
			params = null;
		}
		
		return params;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Products
	
	public void setProduct(StoreProduct product) {
		try {
			// The product row and its link rows are written by separate statements with no
			// transaction, so a failure part way leaves the earlier writes in place.
			String sql = "INSERT OR REPLACE INTO aux.products (id, free_of_charge, attr) VALUES (?, ?, ?)";
			
			// Bound as text "1" or "0" because rawQuery takes only string arguments; it is read
			// back with getInt and tested against zero.
			int isFreeOfCharge = (product.isFreeOfCharge() ? 1 : 0);
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			arguments.add(String.valueOf(isFreeOfCharge));
			arguments.add(BKJsonWriter.stringWithDict(product.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
		
		// The link tables are rewritten even when the product insert above failed.
		setStoresForProduct(product.getStores(), product);
		setItemsForProduct(product.getItems(), product);
	}
	
	protected void setStoresForProduct(ArrayList<String> stores, StoreProduct product) {
		// Deleting first makes the stored links equal the given list, so a product that loses a
		// store does not keep the old row.
		removeStoresForProduct(product);
		
		for (String store : BKArrayList.safeArray(stores)) {
			// Each insert has its own try, so one failing row is skipped and the remaining stores
			// are still written.
			try {
				String sql = "INSERT INTO aux.product_to_store (product, store) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(product.getIdentifier());
				arguments.add(store);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeStoresForProduct(StoreProduct product) {
		try {
			String sql = "DELETE FROM aux.product_to_store WHERE product = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	protected void setItemsForProduct(ArrayList<String> items, StoreProduct product) {
		// Same delete-then-insert replacement as for stores, applied to item links.
		removeItemsForProduct(product);
		
		for (String item : BKArrayList.safeArray(items)) {
			try {
				String sql = "INSERT INTO aux.product_to_item (product, item) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(product.getIdentifier());
				arguments.add(item);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeItemsForProduct(StoreProduct product) {
		try {
			String sql = "DELETE FROM aux.product_to_item WHERE product = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(product.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreProduct getProductForIdentifier(String identifier) {
		// Builds a product from the aux or unqualified row plus its store and item links. Returns
		// null when neither table has the id or when any step throws.
		StoreProduct product = null;
		
		// The link lookups run before and apart from the product row, so a failure there gives
		// null lists rather than aborting the product.
		ArrayList<String> stores = getStoresOfProductForIdentifier(identifier);
		ArrayList<String> items = getItemsOfProductForIdentifier(identifier);
		
		try {
			// The aux arm is listed first and only the first returned row is read below.
			String sql = "SELECT free_of_charge, attr FROM aux.products WHERE id = ? UNION ALL SELECT free_of_charge, attr FROM products WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			// No row in either table: the cursor is closed and product stays null.
			if (cursor.getCount() == 0) {
				cursor.close();
			}
			else {
				cursor.moveToFirst();
				
				int isFreeOfCharge = cursor.getInt(0);
				String string = cursor.getString(1);
				
				HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
				
				// Stores are also null when the store lookup threw, so that case falls back here
				// as well. Free products get the fixed store, and paid ones get mDefaultStore.
				if (stores == null || stores.size() == 0) {
					if (isFreeOfCharge != 0) {
						// Fixed store for free-of-charge products
						stores = BKArrayList.getArrayWithObjects(new String[] { "jalsavo" });
					} else {
						// Default store when none is set
						stores = BKArrayList.getArrayWithObjects(new String[] { mDefaultStore });
					}
				}

				product = new StoreProduct(identifier, stores, isFreeOfCharge != 0, items, dataDict);
				cursor.close();
			}
		}
		catch (Exception e) {
			product = null;
		}
		
		return product;
	}
	
	protected ArrayList<String> getStoresOfProductForIdentifier(String identifier) {
		ArrayList<String> stores = null;
		
		try {
			// The join pairs each link table with the products table of the same schema, so a
			// store row counts only when its product row sits beside it. Rows from both schemas
			// are concatenated, which can repeat a store.
			String sql = "SELECT s.store, p.free_of_charge FROM aux.product_to_store s, aux.products p WHERE s.product = ? AND s.product = p.id UNION ALL SELECT s.store, p.free_of_charge FROM product_to_store s, products p WHERE s.product = ? AND s.product = p.id ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String store;
			
			stores = new ArrayList<String>();
			
			// An id with no links gives an empty list, not null; null means the query threw.
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					store = cursor.getString(0);
					stores.add(store);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			stores = null;
		}
		
		return stores;
	}
	
	protected ArrayList<String> getItemsOfProductForIdentifier(String identifier) {
		ArrayList<String> items = null;
		
		try {
			// Items from aux and unqualified tables are concatenated with no join or
			// de-duplication.
			String sql = "SELECT item FROM aux.product_to_item WHERE product = ? UNION ALL SELECT item FROM product_to_item WHERE product = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String item;
			
			items = new ArrayList<String>();
			
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					item = cursor.getString(0);
					items.add(item);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			items = null;
		}
		
		return items;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//	Series
	
	public void setSeries(StoreSeries series) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.series (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(series.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(series.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreSeries getSeriesForIdentifier(String identifier) {
		StoreSeries series = null;
		
		try {
			// The aux arm is listed first and only the first returned row is read.
			String sql = "SELECT attr FROM aux.series WHERE id = ? UNION ALL SELECT attr FROM series WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			// The title is taken from the "title" key of the stored attr JSON rather than from its
			// own column. The item, membership, points, event, app, ad and notification getters
			// below follow the same pattern.
			String title = BKHashMap.getStringForKey(dataDict, "title");
			series = new StoreSeries(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			series = null;
		}
		
		return series;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Items
	
	public void setItem(StoreItem item) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.items (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(item.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(item.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
		
		// Series links are rewritten after the item row, even if that insert failed.
		setSeriesForItem(item.getSeries(), item);
	}
	
	protected void setSeriesForItem(ArrayList<String> series, StoreItem item) {
		// Delete-then-insert replacement, so the stored series links equal the given list.
		removeSeriesForItem(item);
		
		for (String s : BKArrayList.safeArray(series)) {
			try {
				String sql = "INSERT INTO aux.item_to_series (item, series) VALUES (?, ?)";
				
				ArrayList<String> arguments = new ArrayList<String>();
				arguments.add(item.getIdentifier());
				arguments.add(s);
				
				Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
				cursor.moveToLast();
				cursor.close();
			}
			catch (Exception e) {}
		}
	}
	
	protected void removeSeriesForItem(StoreItem item) {
		try {
			String sql = "DELETE FROM aux.item_to_series WHERE item = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(item.getIdentifier());
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreItem getItemForIdentifier(String identifier) {
		StoreItem item = null;
		
		// Read before the item row; a failed lookup passes null series into the item.
		ArrayList<String> series = getSeriesOfItemForIdentifier(identifier);
		
		try {
			String sql = "SELECT attr FROM aux.items WHERE id = ? UNION ALL SELECT attr FROM items WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			item = new StoreItem(identifier, title, series, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			item = null;
		}
		
		return item;
	}
	
	protected ArrayList<String> getSeriesOfItemForIdentifier(String identifier) {
		ArrayList<String> series = null;
		
		try {
			// Unlike the product link lookups, this reads only the unqualified item_to_series
			// table, with no aux arm.
			String sql = "SELECT series FROM item_to_series WHERE item = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			String s;
			
			series = new ArrayList<String>();
			
			if (cursor.moveToFirst()) {
				while (cursor.isAfterLast() == false) {
					s = cursor.getString(0);
					series.add(s);
					
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		catch (Exception e) {
			series = null;
		}
		
		return series;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Memberships
	
	public void setMembership(StoreMembership membership) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.memberships (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(membership.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(membership.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreMembership getMembershipForIdentifier(String identifier) {
		StoreMembership membership = null;
		
		try {
			String sql = "SELECT attr FROM aux.memberships WHERE id = ? UNION ALL SELECT attr FROM memberships WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			membership = new StoreMembership(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			membership = null;
		}
		
		return membership;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Points
	
	public void setPoints(StorePoints points) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.points (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(points.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(points.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StorePoints getPointsForIdentifier(String identifier) {
		StorePoints points = null;
		
		try {
			String sql = "SELECT attr FROM aux.points WHERE id = ? UNION ALL SELECT attr FROM points WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			points = new StorePoints(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			points = null;
		}

		return points;
	}

	////////////////////////////////////////////////////////////////////////////////////
	//	Events

	public void setEvent(StoreEvent event) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.events (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(event.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(event.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreEvent getEventForIdentifier(String identifier) {
		StoreEvent event = null;
		
		try {
			String sql = "SELECT attr FROM aux.events WHERE id = ? UNION ALL SELECT attr FROM events WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			event = new StoreEvent(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			event = null;
		}
		
		return event;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Apps
	
	public void setApp(StoreApp app) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.apps (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(app.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(app.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreApp getAppForIdentifier(String identifier) {
		StoreApp app = null;
		
		try {
			String sql = "SELECT attr FROM aux.apps WHERE id = ? UNION ALL SELECT attr FROM apps WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			app = new StoreApp(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			app = null;
		}
		
		return app;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Ads
	
	public void setAd(StoreAd ad) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.ads (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(ad.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(ad.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreAd getAdForIdentifier(String identifier) {
		StoreAd ad = null;
		
		try {
			String sql = "SELECT attr FROM aux.ads WHERE id = ? UNION ALL SELECT attr FROM ads WHERE id = ? ";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			ad = new StoreAd(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			ad = null;
		}
		
		return ad;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Notifications
	
	public void setNotification(StoreNotification notification) {
		try {
			String sql = "INSERT OR REPLACE INTO aux.notifications (id, attr) VALUES (?, ?)";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(notification.getIdentifier());
			arguments.add(BKJsonWriter.stringWithDict(notification.getDataDict()));
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			cursor.moveToLast();
			cursor.close();
		}
		catch (Exception e) {}
	}
	
	public StoreNotification getNotificationForIdentifier(String identifier) {
		StoreNotification notification = null;
		
		try {
			// Reads only the unqualified notifications table; rows written by setNotification go
			// to aux.notifications.
			String sql = "SELECT attr FROM notifications WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String string = cursor.getString(0);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			String title = BKHashMap.getStringForKey(dataDict, "title");
			notification = new StoreNotification(identifier, title, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			notification = null;
		}
		
		return notification;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//	Categories
	
	public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
		DisplayUnit displayUnit = null;
		
		try {
			// Categories are only read here; there is no matching setter in this class.
			String sql = "SELECT subcatalog, attr FROM categories WHERE id = ?";
			
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(identifier);
			
			Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[] {}));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			
			cursor.moveToFirst();
			
			String subcatalog = cursor.getString(0);
			String string = cursor.getString(1);
			HashMap<String, Object> dataDict = getDictionaryWithUTF8String(string);
			
			// The "category" kind string tags where this display unit came from, and subcatalog is
			// passed through unchanged from the first column.
			displayUnit = new DisplayUnit(identifier, "category", subcatalog, dataDict);
			cursor.close();
		}
		catch (Exception e) {
			displayUnit = null;
		}
		
		return displayUnit;
	}
}
