/*
 * Exposes a StoreCatalog to scripts running in a LiquidPlayer JavaScript context. Bridge hands the
 * Export interface to its JSObject superclass, so script calls arrive at the matching Java
 * methods. Each call casts the inherited context to BKScriptContext and forwards to the catalog's
 * script...ForKey method of the same purpose. Arguments that arrive as raw JSValue are first
 * turned into Java strings, lists or maps by the private helpers, and a null JSValue always
 * becomes null.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class StoreCatalogV1 {
	//////////////////////////////////////////////////////////////////////////////
	// Interface.
	//////////////////////////////////////////////////////////////////////////////
	
	public interface Export {
		/**
		 * The constructor receives Export.class, so the methods declared here are the set scripts
		 * can call; changing a signature here changes what scripts see.
		 */
		public int count(String name, String store, JSValue categoryID);
		/**
		 * categoryID, range and sortRule stay JSValue so the bridge accepts missing or non-string
		 * values and converts them itself.
		 */
		public ArrayList<Object> values(String name, String store, JSValue categoryID, JSValue range, JSValue sortRule);
		public Object value(String name, String store, String uniqueID);
		public ArrayList<String> categories(String name, String store, String uniqueID);

		public void update(String name, String store, JSValue updates);
		public void submit(String name, String store, String uniqueID, JSValue data);
		public void remove(String name, String store, String uniqueID);
		/**
		 * Unlike value or remove, uniqueID is a JSValue here; Bridge passes it on as a string only
		 * when the script supplied a string.
		 */
		public void categorize(String name, String store, JSValue uniqueID, JSValue categoriesToAdd, JSValue categoriesToRemove);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Implementation.
	//////////////////////////////////////////////////////////////////////////////

	public static class Bridge extends JSObject implements Export {
		/**
		 * Catalog that receives every forwarded call; assigned once in the constructor.
		 */
		private StoreCatalog mCatalog;
		
		public Bridge(BKScriptContext scriptContext, StoreCatalog catalog) {
			super(scriptContext, Export.class);

			mCatalog = catalog;
		}
		
		@Override
		public int count(String name, String store, JSValue categoryID) {
			// context is the field inherited from JSObject; the cast holds because the constructor
			// only accepts a BKScriptContext.
			BKScriptContext scriptContext = (BKScriptContext)context;
			// A non-string categoryID, e.g. the number 3, reaches the catalog as null; this entry
			// point always passes null as the fifth argument.
			return mCatalog.scriptCountForKey(scriptContext, name, store, toString(categoryID), null);
		}

		@Override
		public ArrayList<Object> values(String name, String store, JSValue categoryID, JSValue range, JSValue sortRule) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			// range and sortRule each become a list through toArray, or null when absent.
			return mCatalog.scriptValuesForKey(scriptContext, name, store, toString(categoryID), null, toArray(range), toArray(sortRule));
		}
		
		@Override
		public Object value(String name, String store, String uniqueID) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			return mCatalog.scriptValueForKey(scriptContext, name, store, uniqueID);
		}

		@Override
		public ArrayList<String> categories(String name, String store, String uniqueID) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			return mCatalog.scriptCategoriesForKey(scriptContext, name, store, uniqueID);
		}
		
		@Override
		public void update(String name, String store, JSValue updates) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			// The whole updates value is converted to one list before the catalog sees it.
			mCatalog.scriptUpdateForKey(scriptContext, name, store, toArray(updates));
		}

		@Override
		public void submit(String name, String store, String uniqueID, JSValue data) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			// data is converted to a string-keyed map before submission.
			mCatalog.scriptSubmitForKey(scriptContext, name, store, uniqueID, toDictionary(data));
		}
		
		@Override
		public void remove(String name, String store, String uniqueID) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			mCatalog.scriptRemoveForKey(scriptContext, name, store, uniqueID);
		}
		
		@Override
		public void categorize(String name, String store, JSValue uniqueID, JSValue categoriesToAdd, JSValue categoriesToRemove) {
			BKScriptContext scriptContext = (BKScriptContext)context;
			mCatalog.scriptCategorizeForKey(scriptContext, name, store, toString(uniqueID), toArray(categoriesToAdd), toArray(categoriesToRemove));
		}

		//////////////////////////////////////////////////////////////////////////
		// Conversion helpers.
		//////////////////////////////////////////////////////////////////////////
		
		private HashMap<String,Object> toDictionary(JSValue source) {
			// Null in, null out; any other value is converted by JSValueUtils.
			return (source != null)? JSValueUtils.toDictionary(source) : null;
		}
		
		private ArrayList<Object> toArray(JSValue source) {
			return (source != null)? JSValueUtils.toArray(source) : null;
		}
		
		private String toString(JSValue value) {
			// Only script strings pass the isString check; undefined, numbers and objects all give
			// null rather than their text form.
			if (value != null && value.isString())
				return value.toString();
			else
				return null;
		}
	}
}
