/*
 * Process-wide helper that must be set up once with initialize(Application) before any static
 * accessor runs, because every accessor reads the single instance that call stores. The
 * constructor gathers the values kept for the process: manifest metadata flags, memory class,
 * display metrics, storage paths, and a device ID and device type string that are loaded from or
 * saved to the default shared preferences. The remaining static methods are thin wrappers around
 * the Application and main Activity, reflection helpers, and scheduling helpers. These post work
 * to the main looper, to a lazily started handler thread, or to a lazily created background
 * OperationQueue.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.jalsavo.papyrus.sbml.Size;

public final class BaseKit {
	public static final int NetworkError = -1001;
	public static final int NotFound     = Integer.MAX_VALUE - 1;
	
	private static final String SANDBOX_PROPERTY  = "net.jalsavo.papyrus.Sandbox";
	private static final String TESTMODE_PROPERTY = "net.jalsavo.papyrus.TestMode";
	private static final String PROFILE_PROPERTY  = "net.jalsavo.papyrus.Profile";

	/**
	 * Shared thread whose looper runs delayed blocks posted from threads other than the main one;
	 * it is created on the first such call, under the class lock.
	 */
	private static   HandlerThread  sLoopThread;
	private static   OperationQueue sBackgroundQueue;
	/**
	 * Set by initialize(); every accessor dereferences it, so calling one before initialize()
	 * throws NullPointerException.
	 */
	private static   BaseKit        sInstance;

	private Application     mApplication;
  private Activity        mMainActivity;
	private String          mDeviceID;
	private String          mDeviceType;
	/**
	 * Two metrics objects are kept: this one from getMetrics, which excludes areas taken by system
	 * decorations, and mRealDisplayMetrics from getRealMetrics, which covers the whole display;
	 * both are refilled in place, so references already handed out stay current.
	 */
	private DisplayMetrics  mDisplayMetrics;
	private DisplayMetrics  mRealDisplayMetrics;
	private int             mMemoryClass;
	private String          mLibraryPath;
	private String          mDocumentPath;
	private String          mCachePath;
	private boolean         mDebuggable;
	private boolean         mUsesSandbox;
	private boolean         mUsesTestMode;
	private boolean         mUsesProfile;
	
	private BaseKit(Application application) {
		mApplication = application;
		mUsesSandbox = false;
		mUsesTestMode = false;
		mUsesProfile = false;
		
		// If the package lookup fails, the stack trace is printed and the three metadata flags and
		// mDebuggable all stay false.
		try {
			PackageManager packageManager = mApplication.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA);
			mDebuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			if (appInfo.metaData != null) {
				// Each flag is read as a boolean meta-data entry from the manifest; a missing
				// entry keeps the false default.
				mUsesSandbox = appInfo.metaData.getBoolean(SANDBOX_PROPERTY, mUsesSandbox);
				mUsesTestMode = appInfo.metaData.getBoolean(TESTMODE_PROPERTY, mUsesTestMode);
				mUsesProfile = appInfo.metaData.getBoolean(PROFILE_PROPERTY, mUsesProfile);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The cache is initialized here before any BitmapUtils.createBitmap call can happen,
		// because every cache method locks on the set this call creates.
		BitmapCache.initialize();
		ActivityManager activityManager = (ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE);
		mMemoryClass = activityManager.getMemoryClass();
		mDisplayMetrics = new DisplayMetrics();
		mRealDisplayMetrics = new DisplayMetrics();
		
		WindowManager windowManager = (WindowManager)mApplication.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		windowManager.getDefaultDisplay().getRealMetrics(mRealDisplayMetrics);
		
		mLibraryPath = getLibraryPath(mApplication);
		mDocumentPath = getDocumentPath(mApplication);
		mCachePath = getCachePath(mApplication);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mApplication);
		SharedPreferences.Editor prefEditor = pref.edit();
		
		mDeviceID = pref.getString("__device_id__", null);
		// A saved ID is reused across restarts; only when none is saved is it built from the
		// device sources.
		mDeviceID = (mDeviceID != null) ? mDeviceID : buildDeviceID(mApplication);

		// A stored ID equal to this value is rebuilt
		if (mDeviceID.equals("8b29c90fabffa60adbcd111aa4161f42")) {
			mDeviceID = buildDeviceID(mApplication);
		}
		
		mDeviceType = pref.getString("__device_type__", null);
		// The device type is computed from the real metrics only when none is stored, so later
		// runs keep the stored string even if the display changes.
		mDeviceType = (mDeviceType != null) ? mDeviceType : buildDeviceType(mRealDisplayMetrics);
		
		// Both values are written back on every start, so a freshly built or replaced ID becomes
		// the stored one; apply() writes asynchronously.
		prefEditor.putString("__device_id__", mDeviceID);
		prefEditor.putString("__device_type__", mDeviceType);
		prefEditor.apply();
	}

	/**
	 * Combines the IMEI (or the device ID before API 26), the SIM serial and the Wi-Fi MAC address
	 * into a UUID built from their string hash codes, and returns the MD5 of that UUID's text;
	 * each source that is missing or fails becomes "_".
	 */
	private String buildDeviceID(Context context) {
		String tmDevice = null;
		String tmSerial = null;
		String macAddress = null;

		// Any exception from the telephony calls, such as a missing permission, is caught and
		// leaves both values null.
		try{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= 26) {
				tmDevice = telephonyManager.getImei();
				tmSerial = telephonyManager.getSimSerialNumber();
			} else {
				tmDevice = telephonyManager.getDeviceId();
				tmSerial = telephonyManager.getSimSerialNumber();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// If getMacAddress returns null, the equals call below throws, the catch absorbs it,
			// and the address later becomes "_".
			macAddress = wifiInfo.getMacAddress();
			// The interface lookup is tried only when Wi-Fi reports one of these placeholder
			// addresses and neither telephony value was obtained.
			if ((macAddress.equals("02:00:00:00:00:00") || macAddress.equals("00:00:00:00:00:00")) && tmDevice == null && tmSerial == null) {
				macAddress = getMacAddressFromInterface();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (tmDevice == null) tmDevice = "_";
		if (tmSerial == null) tmSerial = "_";
		if (macAddress == null) macAddress = "_";
		
		// The high 64 bits come from the MAC hash, sign-extended from int; the low 64 bits put the
		// device hash in the upper 32 bits, ORed with the SIM serial hash.
		UUID deviceID = new UUID(macAddress.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		// When neither the device identifier nor the MAC address was obtained, the UUID is rebuilt
		// from ANDROID_ID and the build serial, and the SIM serial is dropped.
		if (tmDevice.equals("_") && macAddress.equals("_")) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String serialNumber = null;
			if (Build.VERSION.SDK_INT >= 26) {
				serialNumber = Build.getSerial();
			} else {
				serialNumber = Build.SERIAL;
			}
			deviceID = new UUID(androidId.hashCode(), serialNumber.hashCode());
		}

		return BKString.md5String(deviceID.toString());
	}
	
	/**
	 * Builds "android-" plus four characters: a size class, the nearest aspect ratio, a literal
	 * '@', and a density bucket. Example: 1080x1920 pixels at 420 dpi is about 2.57 by 4.57
	 * inches, giving 'f'; the ratio 0.5625 matches 'h' exactly; 420 is above DENSITY_XHIGH (320),
	 * giving 'u'; the result is "android-fh@u".
	 */
	private String buildDeviceType(DisplayMetrics dispMetrics) {
		char[] typeChars = new char[4];
		
		double widthInch = dispMetrics.widthPixels / dispMetrics.xdpi;
		double heightInch = dispMetrics.heightPixels / dispMetrics.ydpi;
		// 'p' is chosen only when the shorter side is over 5 inches.
		if (Math.min(widthInch, heightInch) > 5.0) {
			typeChars[0] = 'p';
		} else {
			typeChars[0] = 'f';
		}
		
		char[] knownAspectRatioChars = new char[] { 'h', 'w', 'v', 'x' };
		double[] knownAspectRatios   = new double[] { 0.5625, 0.6, 0.6666666666666666, 0.75 };
		// This is width over height, so a landscape reading gives a ratio above 1, which always
		// lands on 'x' (0.75) as the closest entry.
		double deviceAspectRatio = (double)dispMetrics.widthPixels / dispMetrics.heightPixels;
		double aspectRatioMinDiff = Double.MAX_VALUE;
		for (int i = 0; i < knownAspectRatios.length; i++) {
			double diff = Math.abs(deviceAspectRatio - knownAspectRatios[i]);
			if (aspectRatioMinDiff > diff) {
				aspectRatioMinDiff = diff;
				typeChars[1] = knownAspectRatioChars[i];
				// An exact match cannot be beaten, so the search stops early.
				if (diff == 0) break;
			}
		}
		
		typeChars[2] = '@';
		// Buckets are: up to 160 dpi 'm', up to 240 'h', up to 320 'x', and anything above that
		// 'u'.
		if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			typeChars[3] = 'm';
		} else if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			typeChars[3] = 'h';
		} else if (dispMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			typeChars[3] = 'x';
		} else {
			typeChars[3] = 'u';
		}

		return "android" + "-" + new String(typeChars);
	}

	/**
	 * Returns the hardware address of the first interface named wlan0, as colon-separated
	 * uppercase hex pairs; six bytes give 17 characters. It returns null when there is no wlan0
	 * interface or it has no hardware address.
	 */
	private static String getMacAddressFromInterface() throws SocketException {
		String macAddress = null;
		List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
		for (NetworkInterface nif : all) {
			if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

			byte[] macBytes = nif.getHardwareAddress();
			if (macBytes != null) {
				StringBuilder address = new StringBuilder();
				for (byte b : macBytes) {
					address.append(String.format("%02X:", b));
				}
				if (address.length() > 0) {
					// Drops the trailing colon left by the per-byte format.
					address.deleteCharAt(address.length() - 1);
				}
				macAddress = address.toString();
			}
			break;
		}

		return macAddress;
	}

	private String getLibraryPath(Application application) {
		return application.getFilesDir().getPath();
	}

	private String getDocumentPath(Application application) {
		// getExternalFilesDir returns null when shared storage is unavailable; the document path
		// then points at the internal files directory, the same place as the library path.
		File filesDir = application.getExternalFilesDir(null);
		if (filesDir == null) {
			filesDir = application.getFilesDir();
		}
		return filesDir.getPath();
	}

	private String getCachePath(Application application) {
		return application.getCacheDir().getPath();
	}

	public static void initialize(Application application) {
		sInstance = new BaseKit(application);
	}
    
	public static Application getApplication() {
		return sInstance.mApplication;
	}

    public static String getPackageName() {
		return getApplication().getPackageName();
    }

    public static AssetManager getAssetManager() {
    	return getApplication().getAssets();
    }
    
    public static Resources getResources() {
    	return getApplication().getResources();
    }
    
    public static Object getSystemService(String name) {
    	return getApplication().getSystemService(name);
    }
	
    public static PackageManager getPackageManager() {
    	return getApplication().getPackageManager();
    }
    
    public static SharedPreferences getDefaultPreferences() {
    	return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }
    
    public static SharedPreferences getSharedPreferences(String name) {
    	return getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static ContentResolver getContentResolver() {
    	return getApplication().getContentResolver();
    }

  /**
   * getMainActivity, getMainWindow, loadFromXml and performBlockOnMainThread all use the activity
   * stored here, so this must be called before any of them.
   */
  public static void setMainActivity(Activity mainActivity) {
    sInstance.mMainActivity = mainActivity;
  }

    public static Activity getMainActivity() {
		return sInstance.mMainActivity;
    }
	
	public static Window getMainWindow() {
		return sInstance.mMainActivity.getWindow();
	}
    
    public static String getDeviceID() {
    	return sInstance.mDeviceID;
    }

	public static String getDeviceType() {
		return sInstance.mDeviceType;
	}
    
    public static String getOSVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public static String getAppVersion() {
		// Falls back to "1.0.0" only when the lookup throws; a package with no versionName yields
		// null.
		String versionName = "1.0.0";
		
		try {
			PackageManager packageManager = getApplication().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return versionName;
    }

	public static int getAppVersionCode() {
		int versionCode = 0;

		try {
			PackageManager packageManager = getApplication().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getApplication().getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return versionCode;
	}

    /**
     * Refills both metrics objects in place, for example after a rotation, so references returned
     * earlier see the new values.
     */
    public static void configureDisplayMetrics() {
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
    	display.getMetrics(sInstance.mDisplayMetrics);
		display.getRealMetrics(sInstance.mRealDisplayMetrics);
    }

    public static DisplayMetrics getDisplayMetrics() {
    	return sInstance.mDisplayMetrics;
    }

	public static DisplayMetrics getRealDisplayMetrics() {
		return sInstance.mRealDisplayMetrics;
	}

	public static Size getScreenSize() {
		DisplayMetrics dm = getDisplayMetrics();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		return new Size(w, h);
	}

	public static Size getRealScreenSize() {
		DisplayMetrics dm = getRealDisplayMetrics();
		float w = dm.widthPixels;
		float h = dm.heightPixels;
		return new Size(w, h);
	}
    
    public static float getScreenDPI() {
		Size screenSize = getRealScreenSize();
		// Portrait or square uses xdpi and landscape uses ydpi, so the result is the density along
		// the screen's shorter side.
		return (screenSize.width <= screenSize.height) ? getRealDisplayMetrics().xdpi : getRealDisplayMetrics().ydpi;
	}
	
	public static float getDefaultTolerance() {
		// Scales 20 pixels by the density relative to 320 dpi: 480 dpi gives 30 and 160 dpi gives
		// 10.
		return 20 * (getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_XHIGH);
	}
    
	public static boolean isTablet() {
		DisplayMetrics dm = getRealDisplayMetrics();
		float widthInch = dm.widthPixels / dm.xdpi;
		float heightInch = dm.heightPixels / dm.ydpi;
		// The threshold is 4.7 inches on the shorter side, and isPhone is its exact complement.
		// This differs from the 5.0 used in buildDeviceType, so a 4.8-inch device is a tablet here
		// but gets 'f' in the device type.
		return (Math.min(widthInch, heightInch) > 4.7);
	}

	public static boolean isPhone() {
		DisplayMetrics dm = getRealDisplayMetrics();
		float widthInch = dm.widthPixels / dm.xdpi;
		float heightInch = dm.heightPixels / dm.ydpi;
		return (Math.min(widthInch, heightInch) <= 4.7);
	}
    
    public static float getStatusBarHeight() {
        int resID = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // When the platform dimension is not found, falls back to 20 dp converted by
        // DisplayUtils.DP2PX.
        return (resID > 0) ? getResources().getDimensionPixelSize(resID) : DisplayUtils.DP2PX(20);
    }
	
	public static float getScreenEdgeBottom() {
		return 0;
	}

	public static int getRotation() {
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	public static int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	public static boolean isRotationLocked() {
		// A missing setting reads as 0 and is reported as locked.
		int accelerometerRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		return (accelerometerRotation == 0);
	}
    
    public static int getMemoryClass() {
    	return sInstance.mMemoryClass;
    }
    
    public static boolean isDebuggable() {
		return sInstance.mDebuggable;
    }

	public static boolean usesSandbox() {
		return sInstance.mUsesSandbox;
	}

	public static boolean usesTestMode() {
		return sInstance.mUsesTestMode;
	}

	public static boolean usesProfile() {
		return sInstance.mUsesProfile;
	}
    
    public static View loadFromXml(String name) {
		int resID = getResources().getIdentifier(name, "layout", getPackageName());
		// getIdentifier returns 0 when no layout has that name, which gives null; the view is
		// inflated with the main activity as context and no parent.
		return (resID > 0) ? LayoutInflater.from(getMainActivity()).inflate(resID, null) : null;
    }
    
	public static boolean canOpenURL(Uri url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		PackageManager packageManager = getApplication().getPackageManager();
		List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(intent, 0);
		// True when at least one activity can handle ACTION_VIEW for the URI.
		return resolvedActivities.size() > 0;
	}
    
    public static void openURL(Uri url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, url);
    	// NEW_TASK is needed because the activity is started from the Application context rather
    	// than an Activity; failures such as no handler are printed and ignored.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		getApplication().startActivity(intent);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public static boolean isPackageInstalled(String packageName) {
    	boolean result = true;
    	
    	PackageManager packageManager = getApplication().getPackageManager();
    	// A package with a launch intent counts as installed at once; otherwise getPackageInfo
    	// decides, and only NameNotFoundException makes the result false.
    	Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
    	if (null == launchIntent) {
	          try {
	        	  packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	          } catch (PackageManager.NameNotFoundException e) {
	        	  result = false;
	          }
    	}

    	return result;
    }

	public static String getLocalizedString(int resID, String comment) {
		// The comment argument is not used; only resID is resolved.
		return getResources().getString(resID);
	}

    // 그밖에...

    public static Class getClassFromString(String packageName, String module, String name) {
		// For example ("com.a", "ui", "Main") gives "com.a.ui.Main"; the result is null when no
		// such class loads.
		String fullName = String.format("%s.%s.%s", packageName, module, name);
    	Class clazz = null;
    	try {
    		clazz = Class.forName(fullName);
		} catch (ClassNotFoundException e) {
		}
    	return clazz;
    }
    
    public static Object createObjectForClass(Class klass) {
    	Object object = null;
    	try {
    		// Any failure, such as no accessible no-argument constructor, yields null without a
    		// trace.
    		object = klass.newInstance();
    	} catch (Exception e) {
    	}
    	return object;
    }
    
    public static View loadFromXmlForClass(Class klass) {
    	View view = null;
    	try {
    		// Needs a public static no-argument method named loadFromXml; it is invoked with a
    		// null target, so an instance method fails and yields null.
    		Method method = klass.getMethod("loadFromXml");
			view = (View)method.invoke(null);
    	} catch (Exception e) {
    		e.printStackTrace();
			view = null;
    	}
    	
    	return view;
    }

    public static Object performMethod(Object target, String methodName, Object object) {
    	try {
    		Method method = null;
    		if (object != null) {
    			// The lookup uses the argument's exact runtime class, so a method declared with a
    			// supertype or primitive parameter is not found. Null is returned then, for void
    			// methods, and on any failure.
    			method = target.getClass().getMethod(methodName, object.getClass());
    			return method.invoke(target, object);
    		} else {
    			method = target.getClass().getMethod(methodName);
    			return method.invoke(target);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }   
 
    public static void performBlockAfterDelay(long delay, Runnable block) {
    	Looper looper = Looper.getMainLooper();
		// On the main thread the block goes to the main looper; any other thread uses the shared
		// "BaseKit" handler thread, so delayed blocks from background callers run there, not on
		// the calling thread.
		if (Looper.myLooper() != looper) {
    		synchronized (BaseKit.class) {
	    		if (sLoopThread == null) {
	    			sLoopThread = new HandlerThread("BaseKit");
	    			sLoopThread.start();
	    			// Waits until the thread is running before getLooper is called below.
	    			ThreadUtils.waitUntilAlive(sLoopThread);
	    		}
    		}
    		
    		looper = sLoopThread.getLooper();
    	}

    	Handler handler = new Handler(looper);
    	handler.postDelayed(block, delay);
    }
    
    public static void performBlockOnMainThread(Runnable block) {
		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it.
		getMainActivity().runOnUiThread(block);
    }

    public static void performBlockInBackground(Runnable block) {
    	// The class lock ensures only one queue is created even when first calls race; the add
    	// itself happens outside the lock.
    	synchronized (BaseKit.class) {
    		if (sBackgroundQueue == null) {
    			sBackgroundQueue = new OperationQueue();
    		}
    	}

    	sBackgroundQueue.addOperation(block);
    }

  public static void performHandler(final Handler handler, final Object obj) {
    // what stays 0 in both overloads, so a receiver tells them apart only by obj.
    Message msg = new Message();
    msg.obj = obj;
    handler.sendMessage(msg);
  }

  public static void performHandler(final Handler handler) {
    handler.sendEmptyMessage(0);
  }

    public static String getPathForLibraryDirectory() {
    	return sInstance.mLibraryPath;
    }
    
    public static String getPathForDocumentDirectory() {
    	return sInstance.mDocumentPath;
    }

    public static String getPathForCacheDirectory() {
    	return sInstance.mCachePath;
    }

	public static String getPathForTemporaryDirectory() {
		// Only builds the cache path plus "tmp"; nothing here creates the directory.
		return BKString.getStringByAppendingPathComponent(getPathForCacheDirectory(), "tmp");
	}

}
