/*
 * Describes a GET request for one ad, with the path built from the identifier: "x1" gives
 * "ads/x1". The handler is held so callers can read it back.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAdDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAdDataRequest(String identifier, RunBlock handler) {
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
        return String.format("ads/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
