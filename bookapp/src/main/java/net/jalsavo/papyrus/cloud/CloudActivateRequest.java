package net.jalsavo.papyrus.cloud;

/**
 * POSTs {userID}/activate: asks the cloud to send the user the activation mail again.
 */
public class CloudActivateRequest extends CloudDataRequest {
    public String getPathForURL() {
        return String.format("%s/activate", getUserID());
    }//getPathForURL
}
