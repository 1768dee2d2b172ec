package net.jalsavo.papyrus.basekit;

/**
 * The app's bundle, like NSBundle.
 */
public class BKBundle {
	private static BKBundle sMainBundle;

	public static synchronized BKBundle getMainBundle() {
		if (sMainBundle == null) {
			sMainBundle = new BKBundle();
		}
		return sMainBundle;
	}

	/**
	 * The build number (the app's version code), as CFBundleVersion is on iOS.
	 */
	public String getBundleVersion() {
		return String.valueOf(BaseKit.getAppVersionCode());
	}

	/**
	 * The version shown to people (the app's version name).
	 */
	public String getShortVersion() {
		return BaseKit.getAppVersion();
	}
}
