/*
 * Wraps the Unity Ads SDK in a lazily created shared store. The constructor makes a library
 * subdirectory and then starts the SDK with the game ID from app settings, registering itself as
 * listener. showAdWithPlacementID either shows an ad on the root view controller and records which
 * placement is showing, or later tells observers the ad was not ready. The SDK's finish and error
 * callbacks reach observers only while an ad started here is showing, and then clear that state.
 * Observers sit in a list guarded by its own lock and are notified through a copy of it.
 */
package net.jalsavo.papyrus.venders.unityads;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class UnityAdsStore implements IUnityAdsListener {

    /**
     * Observers registered with addObserver get one of these calls for each ad outcome.
     */
    public interface UnityAdsObserver {
        public void unityAdsStoreDidFinishAdForPlacementID(UnityAdsStore store, String placementID);
        public void unityAdsStoreDidNotReadyAdForPlacementID(UnityAdsStore store, String placementID);
        public void unityAdsStoreDidFailToShowAdForPlacementIDWithError(UnityAdsStore store, String placementID, UnityAds.UnityAdsError error);
    }

    private String mBasePath;
    protected ArrayList<UnityAdsObserver> mObservers;
    /**
     * Placement passed to the last successful show; it is null when the default placement was used
     * or no ad is showing.
     */
    protected String mPlacementID;
    /**
     * True from a successful show until the next finish or error callback, which use it to ignore
     * events for ads not started here.
     */
    protected boolean mShowingAd;

    private static UnityAdsStore sMainStore = null;

    public static UnityAdsStore getMainStore()
    {
        if (sMainStore == null) {
            // The first call creates the store under <library>/UnityAds.
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "UnityAds");
            sMainStore = new UnityAdsStore(basePath);
        }
        return sMainStore;
    }

    public UnityAdsStore(String basePath)
    {
        mBasePath = basePath;

        if (BKFileManager.directoryExistsAtPath(basePath) == false)
            BKFileManager.createDirectoryAtPath(basePath, true);

        mObservers = new ArrayList<UnityAdsObserver>();

        configureAds();
    }

    public void addObserver(UnityAdsObserver observer)
    {
        synchronized (mObservers) {
            // indexOf compares with equals, so adding the same observer twice is ignored and it is
            // notified once per event.
            if (mObservers.indexOf(observer) < 0)
                mObservers.add(observer);
        }
    }

    public void removeObserver(UnityAdsObserver observer)
    {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public String getGameID()
    {
        AppSettings setting = AppSettings.getMainSettings();
        // configureAds skips starting the SDK when this returns null.
        return setting.getStringAtPath("UnityAds/GameID");
    }

    public void showAdWithPlacementID(final String placementID)
    {
        BKViewController rootController = BKViewController.getRootViewController();
        // When no ad is ready, observers are told through a scheduled block rather than within
        // this call.
        if (UnityAds.isReady() == false) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didNotReadyAdForPlacementID(placementID);
                }
            });

        } else {
            // A null placement uses the show overload without an ID, which plays the default
            // placement.
            if (placementID != null)
                UnityAds.show(rootController, placementID);
            else
                UnityAds.show(rootController);

            // Recorded after show so the finish and error callbacks know which placement to
            // report.
            mPlacementID = placementID;
            mShowingAd = true;
        }
    }

    private void configureAds()
    {
        boolean debugMode = false;

        // Debug mode follows whether the app is debuggable.
        if (BaseKit.isDebuggable())
            debugMode = true;

        // Without a game ID the SDK is not started and this store is not registered as its
        // listener.
        if (getGameID() != null)
            UnityAds.initialize(BaseKit.getMainActivity(), getGameID(), this, debugMode);
    }

    protected void didFinishAdForPlacementID(String placementID)
    {
        synchronized (mObservers) {
            // Iterates a copy so an observer can add or remove itself during the callback without
            // disturbing the loop.
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidFinishAdForPlacementID(this, placementID);
        }
    }

    protected void didNotReadyAdForPlacementID(String placementID)
    {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidNotReadyAdForPlacementID(this, placementID);
        }
    }

    protected void didFailToShowAdForPlacementIDWithError(String placementID, UnityAds.UnityAdsError error)
    {
        synchronized (mObservers) {
            ArrayList<UnityAdsObserver> observers = new ArrayList<UnityAdsObserver>(mObservers);
            for (UnityAdsObserver observer : observers)
                observer.unityAdsStoreDidFailToShowAdForPlacementIDWithError(this, placementID, error);
        }
    }

    //
    // IUnityAdsListener
    //

    @Override
    public void onUnityAdsReady(String placementID) {
    }

    @Override
    public void onUnityAdsStart(String placementID) {
    }

    @Override
    public void onUnityAdsFinish(String placementID, UnityAds.FinishState finishState) {
        // finishState is not checked, so any finish counts as finished; callbacks arriving when no
        // ad was shown here are dropped.
        if (mShowingAd) {
            didFinishAdForPlacementID(mPlacementID);
            mPlacementID = null;
            mShowingAd = false;
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Errors that arrive while no ad is showing here never reach observers.
        if (mShowingAd) {
            didFailToShowAdForPlacementIDWithError(mPlacementID, error);
            mPlacementID = null;
            mShowingAd = false;
        }
    }

}
