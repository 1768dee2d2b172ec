/*
 * Declares seven script-facing calls on an object view. Each takes the calling BKScriptContext as
 * its first argument, and data crosses as HashMap dictionaries, ArrayList arguments, Strings or
 * plain Objects.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKScriptContext;

import org.liquidplayer.javascript.JSValue;

/**
 * What PapyrusObjectView.Bridge hands on to the object view for scripts.
 */
public interface PapyrusObjectViewExport {
    void scriptPerformAction(BKScriptContext scriptContext, String action, HashMap<String, Object> dataDict);
    void scriptPropertyWithDataDict(BKScriptContext scriptContext, HashMap<String, Object> dataDict);
    String scriptValueForProperty(BKScriptContext scriptContext, String key);
    String scriptFormatForProperty(BKScriptContext scriptContext, String key);
    Object scriptDataForKey(BKScriptContext scriptContext, String name, Object object);
    Object scriptViewForKey(BKScriptContext scriptContext, String identifier, String key);
    /**
     * The only call that also receives a JSValue function next to its argument list.
     */
    void scriptCallForName(BKScriptContext scriptContext, String name, ArrayList<Object> arguments, JSValue function);
}
