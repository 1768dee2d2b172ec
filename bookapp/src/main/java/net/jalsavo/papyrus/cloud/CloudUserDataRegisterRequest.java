/*
 * PUTs a named block of user data to <user id>/data/<identifier>, with the map nested under the
 * key data.
 */
package net.jalsavo.papyrus.cloud;

import java.util.HashMap;

public class CloudUserDataRegisterRequest extends CloudDataRequest {
    private String  mIdentifier;
    private HashMap<String, Object> mUserData;

    public CloudUserDataRegisterRequest(String identifier, HashMap<String, Object> userData) {
        mIdentifier = identifier;
        mUserData   = userData;
        // A null map sends no data key at all, rather than a null value.
        if (mUserData != null) {
            setValueForKey("data", mUserData);
        }
    }//CloudUserDataRegisterRequest

    public String getIdentifier() {
        return mIdentifier;
    }//getIdentifier

    public HashMap<String, Object> getUserData() {
        return mUserData;
    }

    public String getPathForURL() {
        // String.format renders a null identifier as the text null in the path.
        return String.format("%s/data/%s", getUserID(), mIdentifier);
    }//getPathForURL

    public String getHttpMethod() {
        return "PUT";
    }//getHttpMethod
}
