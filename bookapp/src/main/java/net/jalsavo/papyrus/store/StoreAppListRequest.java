/*
 * POST request to "apps" for several apps at once. The constructor records the identifier list
 * under the key "apps" through the inherited setValueForKey and keeps the handler for callers.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreAppListRequest(ArrayList<String> identifiers, RunBlock handler) {
        mIdentifiers = identifiers;
        mHandler = handler;

        setValueForKey("apps", identifiers);
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // A fixed path with no identifier in it; the apps are chosen by the "apps" value set in
        // the constructor.
        return "apps";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

}
