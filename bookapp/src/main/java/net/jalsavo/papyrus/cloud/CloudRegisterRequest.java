/*
 * POSTs a registration to register, sending the channel plus every credential entry as top-level
 * body parameters.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudRegisterRequest extends CloudDataRequest {
    private String  mChannel;
    private HashMap<String, Object> mCredentials;

    public CloudRegisterRequest(String channel, HashMap<String, Object> credentials) {
        mChannel     = channel;
        mCredentials = credentials;
        setValueForKey("channel", mChannel);
        // Credentials are added after channel, so a credential named channel overwrites it; the
        // map itself is held by reference, not copied.
        for (String name : mCredentials.keySet()) {
            Object value = mCredentials.get(name);
            setValueForKey(name, value);
        }
    }//CloudRegisterRequest

    public String getChannel() {
        return mChannel;
    }//getChannel

    public HashMap<String, Object> getCredentials() {
        return mCredentials;
    }

    public String getPathForURL() {
        return "register";
    }//getPathForURL

    public String getHttpMethod() {
        return "POST";
    }//getHttpMethod
}
