package net.jalsavo.papyrus.basekit;

import android.os.Build;

import net.jalsavo.papyrus.sbml.Size;

/**
 * The device the app runs on, like UIDevice; the identifier and type are those BaseKit made at
 * start.
 */
public class BKDevice {
	private static BKDevice sCurrentDevice;

	public static synchronized BKDevice getCurrentDevice() {
		if (sCurrentDevice == null) {
			sCurrentDevice = new BKDevice();
		}
		return sCurrentDevice;
	}

	public String getUniqueIdentifier() {
		return BaseKit.getDeviceID();
	}

	/**
	 * For example "android-fw@x": form factor, aspect ratio and density.
	 */
	public String getType() {
		return BaseKit.getDeviceType();
	}

	public String getSystemVersion() {
		return BaseKit.getOSVersion();
	}

	/**
	 * The name shown for this device in the cloud's device list: manufacturer and model.
	 */
	public String getName() {
		String model = getModel();
		String manufacturer = getManufacturer();
		if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * The short edge of the screen over the long one, e.g. 0.5625 for 1080x1920.
	 */
	public float getScreenAspectRatio() {
		Size size = BaseKit.getRealScreenSize();
		float longEdge = Math.max(size.width, size.height);
		return (longEdge > 0) ? Math.min(size.width, size.height) / longEdge : 1;
	}
}
