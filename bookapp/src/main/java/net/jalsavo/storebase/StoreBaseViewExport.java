/*
 * Declares the calls a script can make, each taking the calling BKScriptContext first so the
 * implementer knows which script context the request came from.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;

import org.liquidplayer.javascript.JSValue;

/**
 * What StoreBaseView.Bridge hands on to the view for scripts.
 */
public interface StoreBaseViewExport {
    void scriptDidFireAction(BKScriptContext scriptContext, String actionType, HashMap<String, Object> actionParams);
    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier);
    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier);
    Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value);
    /**
     * The result reaches the script through the JSValue callback rather than a return value,
     * unlike the lookup methods above.
     */
    void scriptCallForName(BKScriptContext scriptContext, String name, ArrayList<Object> arguments, JSValue callback);
}
