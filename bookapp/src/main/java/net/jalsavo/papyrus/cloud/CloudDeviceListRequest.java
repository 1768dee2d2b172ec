/*
 * Builds a GET for the user's device list at "<userID>/devices". It passes the caller's
 * device_list_version as a parameter.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceListRequest extends CloudDataRequest {
    public CloudDeviceListRequest(final int deviceListVersion)
    {
        this.setValueForKey("device_list_version",deviceListVersion);
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/devices",this.getUserID());
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }
}
