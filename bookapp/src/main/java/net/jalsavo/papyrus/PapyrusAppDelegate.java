/*
 * Sets up the book app when it launches. The two native libraries load when the class is
 * initialized. The stored system version, bundle version, device ID and device type in the default
 * preferences are then compared with the current values. Any difference is written back and, if an
 * older value existed, reported to an overridable hook; a difference also makes the delegate clear
 * the image, text, book and article caches before it registers a view class for each object type
 * name. At run time it keeps one scheduled player and at most one pending auth and one pending
 * payment request, which see incoming URLs before the base class, and it routes outgoing URLs by
 * scheme.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKBundle;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

public class PapyrusAppDelegate extends BKAppDelegate {

	/**
	 * Object view whose public no-argument play method is called by reflection on app state
	 * changes; it is set and cleared only through schedulePlayingForBackground and
	 * cancelPlayingForBackground.
	 */
	private PapyrusObjectView mScheduledPlayer;
	/**
	 * Pending authentication request, offered incoming URLs first by handleOpenURL; its wrapper
	 * handler sets it back to null after delivering the result, so only one auth request is
	 * tracked at a time.
	 */
	private PapyrusAuthRequest mAuthRequest;
	/**
	 * Pending payment request, consulted only when the auth request did not take the URL;
	 * registering a new one replaces the old, and it is cleared once its handler has run.
	 */
	private PapyrusPaymentRequest mPaymentRequest;
	
	static {
		// Loading in the static initializer makes the native code available before any instance
		// method runs; a missing library makes class initialization fail with
		// UnsatisfiedLinkError.
		System.loadLibrary("errs");
		System.loadLibrary("sbml");
	}

	/**
	 * Runs the launch checks only when the base class agrees to launch, otherwise returns false
	 * without touching preferences or caches. Each of the four values is compared, rewritten and
	 * can request a cache clear independently, and all writes share one editor applied once.
	 */
	@Override
	public boolean willFinishLaunching(Intent intent) {
		if (super.willFinishLaunching(intent) == true) {
			SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
			SharedPreferences.Editor editor = userDefaults.edit();

			String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
			String systemVersionPref = userDefaults.getString("SystemVersion", null);
			String bundleVersion = BKBundle.getMainBundle().getBundleVersion();
			String bundleVersionPref = userDefaults.getString("BundleVersion", null);
			String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
			String deviceIDPref = userDefaults.getString("DeviceID", null);
			String deviceType = BKDevice.getCurrentDevice().getType();
			String deviceTypePref = userDefaults.getString("DeviceType", null);
			
			boolean needsToClearCache = false;
			
			// String.equals(null) is false, so on first launch the key is written and the cache
			// cleared but the hook is skipped; e.g. stored 4.4 and current 5.0 writes 5.0, calls
			// didChangeFromSystemVersion with 4.4 and marks the cache for clearing.
			if (!systemVersion.equals(systemVersionPref)) {
				editor.putString("SystemVersion", systemVersion);
				if (systemVersionPref != null)
					didChangeFromSystemVersion(systemVersionPref);
				needsToClearCache = true;
			}
			
			if (!bundleVersion.equals(bundleVersionPref)) {
				editor.putString("BundleVersion", bundleVersion);
				if (bundleVersionPref != null)
					didChangeFromBundleVersion(bundleVersionPref);
				needsToClearCache = true;
			}

			if (!deviceID.equals(deviceIDPref)) {
				editor.putString("DeviceID", deviceID);
				if (deviceIDPref != null)
					didChangeFromDeviceID(deviceIDPref);
				needsToClearCache = true;
			}
			
			if (!deviceType.equals(deviceTypePref)) {
				editor.putString("DeviceType", deviceType);
				if (deviceTypePref != null)
					didChangeFromDeviceType(deviceTypePref);
				needsToClearCache = true;
			}
			
			// apply commits the batched edits in memory at once and writes them to disk
			// asynchronously.
			editor.apply();
			
			// Clearing comes after the new values are recorded, so data cached under a previous
			// system, build or device is dropped before type registration and the end of launch.
			if (needsToClearCache)
				this.clearAllCache();
			
			// Registration runs on every successful launch, whether or not the cache was cleared.
			this.registerObjectClasses();
			
			return true;
		}
		else {
			return false;
		}
	}

	public void didEnterForeground() {
		super.didEnterForeground();
		
		// getMethod finds a public no-argument play method on the runtime class, including an
		// inherited one; a missing method or an exception inside it is caught and only printed.
		if (mScheduledPlayer != null) {
			try {
				Method m = mScheduledPlayer.getClass().getMethod("play");
				m.invoke(mScheduledPlayer);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		VungleStore.getMainStore().didEnterForeground();
	}

	public void didEnterBackground() {
		super.didEnterBackground();
		
		if (mScheduledPlayer != null) {
			try {
				Method m = mScheduledPlayer.getClass().getMethod("play");
				m.invoke(mScheduledPlayer);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		VungleStore.getMainStore().didEnterBackground();
	}
	
	public Class getClassForBook() {
		return PapyrusBook.class;
	}
	
	/**
	 * Fills the static name-to-class registry on PapyrusObjectView; each string here is the key
	 * under which its view class is looked up later.
	 */
	public void registerObjectClasses() {
		PapyrusObjectView.registerObjectClassForType(PapyrusTabBarView.class, "tabbar");
		PapyrusObjectView.registerObjectClassForType(PapyrusSectionView.class, "section");
		PapyrusObjectView.registerObjectClassForType(PapyrusSbmlFileView.class, "sbml");
		PapyrusObjectView.registerObjectClassForType(PapyrusImageView.class, "image");
		PapyrusObjectView.registerObjectClassForType(PapyrusLabel.class, "label");
		PapyrusObjectView.registerObjectClassForType(PapyrusButton.class, "button");
		PapyrusObjectView.registerObjectClassForType(PapyrusTextField.class, "textfield");
		PapyrusObjectView.registerObjectClassForType(PapyrusTextView.class, "text");
		PapyrusObjectView.registerObjectClassForType(PapyrusCheckBox.class, "checkbox");
		PapyrusObjectView.registerObjectClassForType(PapyrusChoicesView.class, "choices");
		PapyrusObjectView.registerObjectClassForType(PapyrusProgressView.class, "progress");
		PapyrusObjectView.registerObjectClassForType(PapyrusSlider.class, "slider");
		PapyrusObjectView.registerObjectClassForType(PapyrusTimer.class, "timer");
		PapyrusObjectView.registerObjectClassForType(PapyrusInputControl.class, "input");
		PapyrusObjectView.registerObjectClassForType(PapyrusNodeView.class, "node");
		PapyrusObjectView.registerObjectClassForType(PapyrusPhotoView.class, "photo");
		PapyrusObjectView.registerObjectClassForType(PapyrusPhotoZoomView.class, "photozoom");
		PapyrusObjectView.registerObjectClassForType(PapyrusPhotoPlusView.class, "photoplus");
		PapyrusObjectView.registerObjectClassForType(PapyrusPhotoRollView.class, "photoroll");
		PapyrusObjectView.registerObjectClassForType(PapyrusPhotoScrollView.class, "photoscroll");
		PapyrusObjectView.registerObjectClassForType(PapyrusMultiPhotoView.class, "multiphoto");
		PapyrusObjectView.registerObjectClassForType(PapyrusMapView.class, "map");
		PapyrusObjectView.registerObjectClassForType(PapyrusMiniMapView.class, "minimap");
		PapyrusObjectView.registerObjectClassForType(PapyrusVideoView.class, "video");
		PapyrusObjectView.registerObjectClassForType(PapyrusWebVideoView.class, "webvideo");
		PapyrusObjectView.registerObjectClassForType(PapyrusYouTubeView.class, "youtube");
		PapyrusObjectView.registerObjectClassForType(PapyrusVimeoView.class, "vimeo");
		PapyrusObjectView.registerObjectClassForType(PapyrusWebtoonView.class, "webtoon");
		PapyrusObjectView.registerObjectClassForType(PapyrusWebView.class, "web");
		PapyrusObjectView.registerObjectClassForType(PapyrusHtmlFileView.class, "html");
		PapyrusObjectView.registerObjectClassForType(PapyrusComicView.class, "comic");
		PapyrusObjectView.registerObjectClassForType(PapyrusPdfPageView.class, "pdf");
		PapyrusObjectView.registerObjectClassForType(PapyrusSpriteView.class, "sprite");
		PapyrusObjectView.registerObjectClassForType(PapyrusAnimationView.class, "animation");
		PapyrusObjectView.registerObjectClassForType(PapyrusChartView.class, "chart");
		PapyrusObjectView.registerObjectClassForType(PapyrusCameraView.class, "camera");
		PapyrusObjectView.registerObjectClassForType(PapyrusBlankView.class, "blank");
		PapyrusImageView.registerObjectClassForType(PapyrusQrCodeView.class, "qrcode");
	}
	
	/**
	 * Empties the shared in-memory image and text caches, then asks PapyrusBook and PapyrusArticle
	 * to discard theirs; for articles that deletes every entry under the Articles cache directory.
	 */
	public void clearAllCache() {
		PapyrusImageCache.getSharedCache().clear();
		PapyrusTextCache.getSharedCache().clear();
		
		PapyrusBook.discardAllCache();
		PapyrusArticle.discardAllCache();
	}
	
	/**
	 * Only one player is kept, so scheduling a second view replaces the first.
	 */
	public void schedulePlayingForBackground(PapyrusObjectView objectView) {
		if (mScheduledPlayer != objectView)
			mScheduledPlayer = objectView;
	}
	
	/**
	 * Clears the slot only when the given view is the one scheduled, so cancelling an older view
	 * cannot drop a newer one.
	 */
	public void cancelPlayingForBackground(PapyrusObjectView objectView) {
		if (mScheduledPlayer == objectView)
			mScheduledPlayer = null;
	}
	
	/**
	 * Hooks called from willFinishLaunching with the previous stored value when it differs from
	 * the current one; empty here and overridable by subclasses.
	 */
	protected void didChangeFromSystemVersion(String fromSystemVersion) {
	}
	
	protected void didChangeFromBundleVersion(String fromBundleVersion) {
	}
	
	protected void didChangeFromDeviceID(String fromDeviceID) {
	}

	protected void didChangeFromDeviceType(String fromDeviceType) {
	}
	
	/**
	 * Tries the pending auth request, then the pending payment request, and falls back to the base
	 * class only when neither claims the URL; neither request is cleared here, only by its wrapper
	 * handler.
	 */
	public boolean handleOpenURL(Uri url) {

		if (mAuthRequest != null && mAuthRequest.handleOpenURL(url))
			return true;
		else if (mPaymentRequest != null && mPaymentRequest.handleOpenURL(url))
			return true;
		else
			return super.handleOpenURL(url);
	}
	
	public void registerAuthRequest(AuthRequest request, final RunBlock handler) {
		// The wrapper clears the pending request right after the caller's handler gets the result;
		// params must be a Uri, otherwise the cast throws ClassCastException before the handler
		// runs and mAuthRequest stays set.
		RunBlock wrapperHandler = new RunBlock() {
			
			@Override
			public void run(Object params) {
				Uri url = (Uri)params;
				handler.run(url);
				
				mAuthRequest = null;
			}
		};
		
		mAuthRequest = new PapyrusAuthRequest(request, wrapperHandler);
	}
	
	public void registerPaymentRequest(PaymentRequest request, final RunBlock handler) {
		// Same pattern for payments: params is unboxed from Integer, so null throws
		// NullPointerException and a non-Integer throws ClassCastException before the handler or
		// the reset runs.
		RunBlock wrapperHandler = new RunBlock() {
			
			@Override
			public void run(Object params) {
				int statusCode = (Integer)params;
				handler.run(statusCode);
				
				mPaymentRequest = null;
			}
		};
		
		mPaymentRequest = new PapyrusPaymentRequest(request, wrapperHandler);
	}
	
	/**
	 * Dispatches on the scheme with case-sensitive comparison: http and https open a web view
	 * controller class found by name, tel and mailto strip their prefix for the phone or mail
	 * agent, and anything else, including a URI without a scheme, goes to BaseKit.openURL.
	 */
	public void openURL(Uri url) {
		if (url.getScheme() != null && (url.getScheme().equals("http") || url.getScheme().equals("https"))) {
			Class controllerClass = BaseKit.getClassFromString(this.getPackageName(), "webview", "WebViewController");
			// The URL travels through a static setter rather than the intent, so it has to be set
			// before the controller is presented.
			PapyrusWebViewController.setInitialParams(url.toString());
			
			Intent webController = new Intent(this.getApplicationContext(), controllerClass);
			
			BKViewController topController = BKViewController.getTopmostViewController();
			topController.presentViewController(webController, true);
		}
		else if (url.getScheme() != null && url.getScheme().equals("tel")) {
			PapyrusPhoneAgent phone = new PapyrusPhoneAgent();
			// substring keeps everything after the literal prefix, e.g. tel:5550100 yields
			// 5550100, with any encoded characters left as they are.
			String number = url.toString().substring("tel:".length());
			phone.callTo(number);
		}
		else if (url.getScheme() != null && url.getScheme().equals("mailto")) {
			PapyrusMailAgent mail = new PapyrusMailAgent();
			// The text after mailto: becomes the only element of the recipient list, including any
			// query part it carries.
			String recipient = url.toString().substring("mailto:".length());
			mail.sendTo(BKArrayList.getArrayWithObjects(new String[]{recipient}));
		}
		else {
			BaseKit.openURL(url);
		}
	}
	
	/**
	 * On low memory only the in-memory image and text caches are emptied; the stored book and
	 * article caches stay in place.
	 */
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
		PapyrusImageCache.getSharedCache().clear();;
		PapyrusTextCache.getSharedCache().clear();
	}
}
