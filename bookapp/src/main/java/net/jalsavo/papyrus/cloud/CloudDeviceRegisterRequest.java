/*
 * Builds a PUT that registers a device at "<userID>/devices/<device identifier>". It sends the
 * device name as device_name.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceRegisterRequest extends CloudDataRequest {
    private CloudDevice mDevice;

    public CloudDeviceRegisterRequest(final CloudDevice device)
    {
        mDevice = device;
        // Read once at construction through getName, so an unnamed device sends the current
        // device's name, and a later rename is not sent.
        this.setValueForKey("device_name", mDevice.getName());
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
        return "PUT";
    }
}
