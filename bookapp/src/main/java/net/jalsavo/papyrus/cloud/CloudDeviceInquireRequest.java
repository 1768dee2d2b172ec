/*
 * Builds a GET for a single device's record at "<userID>/devices/<device identifier>". It sends no
 * parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceInquireRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceInquireRequest(final CloudDevice device)
    {
        mDevice = device;
    }

    public CloudDevice getDevice()
    {
        return mDevice;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/devices/%s",this.getUserID(),mDevice.getIdentifier());
    }

    @Override
    public String getHttpMethod()
    {
        return "GET";
    }
}
