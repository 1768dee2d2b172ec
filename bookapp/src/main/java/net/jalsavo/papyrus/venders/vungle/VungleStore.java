/*
 * Wraps the Vungle publisher SDK in a lazily created shared store. The constructor makes a library
 * subdirectory, then starts the SDK with the app ID from settings and registers itself as event
 * listener. playAd, didEnterForeground and didEnterBackground forward to the SDK instance's
 * playAd, onResume and onPause. Ad-end and ad-unavailable events are moved to the main thread and
 * reported to observers through a copy of the list.
 */
package net.jalsavo.papyrus.venders.vungle;

import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class VungleStore implements EventListener {

    public interface VungleStoreObserver {
        public void vungleStoreDidFinishAd(VungleStore store);
        public void vungleStoreDidFailToPlayAd(VungleStore store);
    }

    private String mBasePath;
    protected ArrayList<VungleStoreObserver> mObservers;

    private static VungleStore sMainStore = null;

    public static VungleStore getMainStore()
    {
        if (sMainStore == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "UnityAds");
            sMainStore = new VungleStore(basePath);
        }
        return sMainStore;
    }

    public VungleStore(String basePath)
    {
    	mBasePath = basePath;

    	if (BKFileManager.directoryExistsAtPath(basePath) == false)
    		BKFileManager.createDirectoryAtPath(basePath, true);

    	mObservers = new ArrayList<VungleStoreObserver>();
    	configureAds();
    }

    public void addObserver(VungleStoreObserver observer)
    {
    	synchronized(mObservers) {
    		// Duplicate observers are ignored, so each is notified once per event.
    		if (mObservers.indexOf(observer) < 0)
    			mObservers.add(observer);
    	}
    }

    public void removeObserver(VungleStoreObserver observer)
    {
    	synchronized(mObservers) {
    		mObservers.remove(observer);
    	}
    }

    public String getAppID()
    {
        AppSettings setting = AppSettings.getMainSettings();
        return setting.getStringAtPath("Vungle/AppID");
    }

    public void playAd()
    {
    	VunglePub vunglePub = VunglePub.getInstance();
    	// No playability check is made here; the outcome reaches observers only through the
    	// listener events below.
    	vunglePub.playAd();
    }

    public void didEnterForeground()
    {
    	VunglePub vunglePub = VunglePub.getInstance();
    	vunglePub.onResume();
    }

    public void didEnterBackground()
    {
    	VunglePub vunglePub = VunglePub.getInstance();
    	vunglePub.onPause();
    }

    private void configureAds()
    {
    	VunglePub vunglePub = VunglePub.getInstance();
    	// Without an app ID the SDK is not started and no listener is set, so observers are never
    	// notified.
    	if (getAppID() != null) {
    		vunglePub.init(BKViewController.getTopmostViewController(), getAppID());
    		vunglePub.setEventListeners(this);
    	}
    }

    protected void didFinishAd()
    {
        synchronized (mObservers) {
            // Iterates a copy so an observer can remove itself while being notified.
            ArrayList<VungleStoreObserver> observers = new ArrayList<VungleStoreObserver>(mObservers);
            for (VungleStoreObserver observer : observers)
                observer.vungleStoreDidFinishAd(this);
    	}
    }

    protected void didFailToPlayAd()
    {
        synchronized (mObservers) {
            ArrayList<VungleStoreObserver> observers = new ArrayList<VungleStoreObserver>(mObservers);
            for (VungleStoreObserver observer : observers)
                observer.vungleStoreDidFailToPlayAd(this);
    	}
    }

	//
	// Vungle EventListener
	//

	@Override
	public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked)
	{
		// Posted to the main thread so observers run there; the view and click flags are ignored,
		// so every ad end counts as finished.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				didFinishAd();
			}
		});
	}

	@Override
	public void onAdStart()
	{
	}

	@Override
	public void onAdUnavailable(String reason)
	{
		// The reason text is dropped; observers only learn that the ad could not be played.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				didFailToPlayAd();
			}
		});
	}

	@Override
	public void onAdPlayableChanged(boolean isAdPlayable)
	{
	}

	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis)
	{
	}

}
