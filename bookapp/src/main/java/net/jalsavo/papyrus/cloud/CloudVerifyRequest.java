/*
 * Builds a POST request to the verify/user path. At construction it copies the channel and every
 * credential entry into the request's key-value data, each set through setValueForKey.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudVerifyRequest extends CloudDataRequest {
    
    private String mChannel;
    private HashMap<String, Object> mCredentials;
    
    public CloudVerifyRequest(String channel, HashMap<String, Object> credentials) {
        mChannel = channel;
        mCredentials = credentials;
        setValueForKey("channel", mChannel);
        // Credentials are set after the channel, one key at a time. A null credentials map throws
        // NullPointerException here.
        for (String key : mCredentials.keySet()) {
            Object value = mCredentials.get(key);
            setValueForKey(key, value);
        }
    }
    
    public String getChannel() {
        return mChannel;
    }
    
    public HashMap<String, Object> getCredentials() {
        return mCredentials;
    }
    
    /*
     * CloudDataRequest
     */
    @Override
    public String getPathForURL() {
        return "verify/user";
    }
    
    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
