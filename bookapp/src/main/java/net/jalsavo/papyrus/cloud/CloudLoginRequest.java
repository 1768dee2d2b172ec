/*
 * Builds a POST to the fixed path "login", with no user ID segment. It sends the channel and then
 * every credential entry as parameters.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudLoginRequest extends CloudDataRequest {
    private String mChannel;
    private HashMap<String,Object> mCredentials;

    public CloudLoginRequest(final String channel,final HashMap<String,Object> credentials)
    {
        mChannel = channel;
        mCredentials = credentials;

        setValueForKey("channel",mChannel);

        // The credentials are passed after channel, so a credential key named "channel" reaches
        // setValueForKey last. Iteration follows HashMap order.
        for( String name : mCredentials.keySet() ) {
            Object value = mCredentials.get(name);
            setValueForKey(name,value);
        }
    }

    public String getChannel()
    {
        return mChannel;
    }

    public HashMap<String,Object> getCredentials()
    {
        return mCredentials;
    }

    @Override
    public String getPathForURL()
    {
        return "login";
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }
}
