/*
 * GETs the user data stored under one identifier from <user id>/data/<identifier>, the path
 * CloudUserDataRegisterRequest writes to.
 */
package net.jalsavo.papyrus.cloud;

public class CloudUserDataRequest extends CloudDataRequest {
    private String mIdentifier;

    public CloudUserDataRequest(String identifier) {
        mIdentifier = identifier;
    }//CloudUserDataRequest

    public String getIdentifier() {
        return mIdentifier;
    }//getIdentifier

    public String getPathForURL() {
        return String.format("%s/data/%s", getUserID(), mIdentifier);
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod
}
