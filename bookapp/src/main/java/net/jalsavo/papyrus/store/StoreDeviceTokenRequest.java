/*
 * Prepares a POST that sends the device token as the "token" value to "tokens/" plus the action,
 * e.g. "tokens/add" for action "add".
 */
package net.jalsavo.papyrus.store;

public class StoreDeviceTokenRequest extends StoreDataRequest {
	private String mDeviceToken;
	private String mAction;
	
	public StoreDeviceTokenRequest(String deviceToken, String action) {
		mDeviceToken = deviceToken;
		mAction = action;
		
		setValueForKey("token", deviceToken);
	}
	
	public String getDeviceToken() {
		return mDeviceToken;
	}

	public String getAction() {
		return mAction;
	}
	
	@Override
	public String getPathForURL() {
		return String.format("tokens/%s", mAction);
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
