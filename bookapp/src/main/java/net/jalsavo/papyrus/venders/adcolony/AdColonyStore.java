/*
 * Wraps the AdColony SDK in a shared store that is created on first use. Building a store makes
 * sure its directory exists and configures AdColony from the AdColony/AppID and AdColony/ZoneIDs
 * settings. Callers register observers and then ask for an interstitial for a zone. The SDK
 * listener shows a filled ad and reports a close or an unfilled request to every registered
 * observer. Each notification runs while holding the observer list's lock.
 */
package net.jalsavo.papyrus.venders.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.util.ArrayList;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class AdColonyStore {
    protected ArrayList<AdColonyObserver> mObservers;
    private String mBasePath;

    private static AdColonyStore sMainStore = null;

    /**
     * Builds the store on the first call with basePath set to <library directory>/AdColony, and
     * returns that same instance on later calls.
     */
    public static AdColonyStore getMainStore() {
        if (sMainStore == null) {
            String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "AdColony");
            sMainStore = new AdColonyStore(basePath);
        }
        return sMainStore;
    }

    public AdColonyStore(String basePath) {
        mBasePath = basePath;
        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }
        mObservers = new ArrayList<AdColonyObserver>();

        // configureAds does nothing unless both the app ID and the zone ID list are present in the
        // settings.
        configureAds();
    }

    public void addObserver(AdColonyObserver observer) {
        synchronized (mObservers) {
            // An observer that is already registered, as judged by equals, is not added again. So
            // it is notified once per event and one removeObserver call removes it.
            if (mObservers.indexOf(observer) < 0) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(AdColonyObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public String getAppID() {
        return AppSettings.getMainSettings().getStringAtPath("AdColony/AppID");
    }

    public ArrayList<Object> getZoneIDs() {
        return AppSettings.getMainSettings().getArrayAtPath("AdColony/ZoneIDs");
    }

    public void showAdWithZoneID(String zoneID) {
        // A null zoneID falls back to the first configured zone. The listener still captures the
        // original zoneID, so observers receive null in that case.
        AdColony.requestInterstitial(zoneID != null ? zoneID : (String) getZoneIDs().get(0), new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                ad.show();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                didFailToShowAdForZoneID(zoneID);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                didFinishAdForZoneID(zoneID);
            }
        });
    }

    private void configureAds() {
        if (getAppID() != null && getZoneIDs() != null) {
            // The zone list is copied into a String array, so every entry must be a String or
            // toArray throws ArrayStoreException.
            AdColony.configure(BKViewController.getTopmostViewController(), getAppID(), getZoneIDs().toArray(new String[0]));
        }
    }

    protected void didFinishAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            // Loops over a copy, so a callback may add or remove observers without a
            // ConcurrentModificationException. The monitor is reentrant, so such calls from the
            // same thread do not block.
            for (AdColonyObserver observer: new ArrayList<AdColonyObserver>(mObservers)) {
                observer.adColonyStoreDidFinishAdForZoneID(this, zoneID);
            }
        }
    }

    protected void didFailToShowAdForZoneID(String zoneID) {
        synchronized (mObservers) {
            for (AdColonyObserver observer: new ArrayList<AdColonyObserver>(mObservers)) {
                observer.adColonyStoreDidFailToShowAdForZoneID(this, zoneID);
            }
        }
    }

    //
    // AdColonyObserver
    //

    public interface AdColonyObserver {
        void adColonyStoreDidFinishAdForZoneID(AdColonyStore sender, String zoneID);
        void adColonyStoreDidFailToShowAdForZoneID(AdColonyStore sender, String zoneID);
    }

}
