/*
 * Declares the catalog operations open to scripts, each taking the script context plus a key and
 * name: reads (a count, a value list narrowed by a data range and sort-rule values, one value or
 * its categories by id) and writes (an update from a data array, a submit of one dictionary for an
 * id, a removal by id, and a category change).
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;

/**
 * What StoreCatalog.Bridge hands on to the catalog for scripts.
 */
public interface StoreCatalogExport {
    int scriptCountForKey(BKScriptContext context, String key, String name, String category, String membership);
    ArrayList<Object> scriptValuesForKey(BKScriptContext context, String key, String name, String category, String membership, ArrayList<Object> dataRange, ArrayList<Object> sortRuleValues);
    Object scriptValueForKey(BKScriptContext context, String key, String name, String id);
    ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String name, String id);
    void scriptUpdateForKey(BKScriptContext context, String key, String name, ArrayList<Object> dataArray);
    void scriptSubmitForKey(BKScriptContext context, String key, String name, String id, HashMap<String, Object> dataDict);
    void scriptRemoveForKey(BKScriptContext context, String key, String name, String id);
    /**
     * The two lists are separate, so one call can both add and remove categories for the same id.
     */
    void scriptCategorizeForKey(BKScriptContext context, String key, String name, String id, ArrayList<Object> categoriesToAdd, ArrayList<Object> categoriesToRemove);
}
