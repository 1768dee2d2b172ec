/*
 * Builds a store request that sends several series identifiers in one secure POST to the series
 * endpoint, and keeps the list and a handler for the caller to use once the response arrives.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesListRequest extends StoreDataRequest {

    private ArrayList<String> mIdentifiers;
    private RunBlock mHandler;

    public StoreSeriesListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super();
        mIdentifiers = identifiers;
        mHandler = handler;
        // The whole identifier list goes into the request body under the key series.
        setValueForKey("series", identifiers);
    }

    public ArrayList<String> getIdentifiers() {
        return mIdentifiers;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        return "series";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    protected boolean isSecure() {
        return true;
    }
    
}
