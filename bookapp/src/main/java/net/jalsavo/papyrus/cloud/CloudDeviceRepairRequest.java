/*
 * Builds a POST to "<userID>/devices/repair". It carries the previous device identifier as
 * prev_device_id.
 */
package net.jalsavo.papyrus.cloud;

public class CloudDeviceRepairRequest extends CloudDataRequest {
    private String mOldDevice;

    public CloudDeviceRepairRequest(final String oldDevice)
    {
        mOldDevice = oldDevice;
        this.setValueForKey("prev_device_id",mOldDevice);
    }

    public String getOldDevice()
    {
        return mOldDevice;
    }

    @Override
    public String getPathForURL()
    {
        return String.format("%s/devices/repair",this.getUserID());
    }

    @Override
    public String getHttpMethod()
    {
        return "POST";
    }
}
