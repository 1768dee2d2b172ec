/*
 * Describes a store request that fetches one series with an HTTP GET on a path built from its
 * identifier, and keeps a handler for the caller to run with the result.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreSeriesDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreSeriesDataRequest(String identifier, RunBlock handler) {
        super();
        mIdentifier = identifier;
        mHandler = handler;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public RunBlock getHandler() {
        return mHandler;
    }

    @Override
    public String getPathForURL() {
        // A null identifier still formats, giving series/null.
        return String.format("series/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
