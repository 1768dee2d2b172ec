/*
 * Describes a GET request for one app's data, with the path "apps/" plus the identifier: "a7"
 * gives "apps/a7". The handler is stored for callers to read back.
 */
package net.jalsavo.papyrus.store;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreAppDataRequest extends StoreDataRequest {

    private String mIdentifier;
    private RunBlock mHandler;

    public StoreAppDataRequest(String identifier, RunBlock handler) {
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
        return String.format("apps/%s", mIdentifier);
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

}
