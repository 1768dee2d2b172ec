/*
 * Builds a DELETE for a device at "<userID>/devices/<device identifier>", the same path that
 * registration uses. It sends no parameters.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceUnregisterRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceUnregisterRequest(final CloudDevice device)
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
        return "DELETE";
    }
}
