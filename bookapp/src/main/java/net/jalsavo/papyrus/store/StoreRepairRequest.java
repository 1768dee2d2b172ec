/*
 * Describes a POST to devices/repair that sends the old device identifier as the "old_device_id"
 * parameter.
 */
package net.jalsavo.papyrus.store;

public class StoreRepairRequest extends StoreDataRequest {
	private String mOldDevice;

	public StoreRepairRequest(String oldDevice) {
		mOldDevice = oldDevice;
		setValueForKey("old_device_id", oldDevice);
	}
	
	public String getOldDevice() {
		return mOldDevice;
	}
	
	public String getPathForURL() {
		return "devices/repair";
	}
	
	public String getHttpMethod() {
		return "POST";
	}
}
