/*
 * Declares the calls a script makes back into its controller. Each call carries the script's
 * BKScriptContext. A script can fire a named action with a data map, or ask for points or
 * membership through a JavaScript handler. It can also look up bridges, data, modules, values and
 * status by identifier or key.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

/**
 * What the controller's script bridge hands on to the controller.
 */
public interface StoreViewBaseControllerExport {
    void scriptDidFireAction(BKScriptContext context, String action, HashMap<String, Object> dataDict);
    /**
     * Returns nothing, so any answer for the identifier can reach the script only through the
     * handler; the same holds for the membership call below.
     */
    void scriptPointsForIdentifier(BKScriptContext context, String identifier, JSValue handler);
    void scriptMembershipForIdentifier(BKScriptContext context, String identifier, JSValue handler);
    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);
    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);
    StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String identifier);
    MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String identifier);
    /**
     * Unlike the value and status lookups, this lookup and the module lookup below take an
     * identifier along with the key.
     */
    Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier);
    Object scriptModuleForKey(BKScriptContext context, String key, String identifier);
    Object scriptValueForKey(BKScriptContext context, String key);
    Object scriptStatusForKey(BKScriptContext context, String key);
}
