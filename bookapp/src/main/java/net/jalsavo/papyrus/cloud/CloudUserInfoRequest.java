package net.jalsavo.papyrus.cloud;

/**
 * GETs {userID}/info; the answer holds the user's name and email.
 */
public class CloudUserInfoRequest extends CloudDataRequest {
    public String getPathForURL() {
        return String.format("%s/info", getUserID());
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod
}
