package net.jalsavo.papyrus.cloud;

/**
 * GETs {userID}/apps; the answer is an array of the identifiers of the user's apps.
 */
public class CloudAppListRequest extends CloudDataRequest {
    public String getPathForURL() {
        return String.format("%s/apps", getUserID());
    }//getPathForURL

    public String getHttpMethod() {
        return "GET";
    }//getHttpMethod
}
