/*
 * Keeps one reference-counted analytics instance per identifier, a null identifier mapping to
 * "__MAIN__", each owning an AppSettings and a Google Analytics Tracker.
 * getMainAnalyticsForIdentifier builds an instance on first request (creating its directory,
 * acquiring settings, then the tracker) and locks a reference on every call; releaseMainAnalytics
 * unlocks it. When BKSingleInstance calls didRelease, the settings are released and the map entry
 * removed, so the next request builds a fresh instance. Events and screen views are sent only
 * while a tracker exists.
 */
package net.jalsavo.papyrus.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAnalytics extends BKSingleInstance {

    /**
     * Created lazily on the first request and keyed by namespace, not by the raw identifier.
     */
    private static HashMap<String,MainAnalytics> sMainAnalytics = null;

    public static MainAnalytics getMainAnalyticsForIdentifier(String identifier) {
        if (sMainAnalytics == null) {
            sMainAnalytics = new HashMap<>();
        }

        String namespace = identifier != null ? identifier : "__MAIN__";
        MainAnalytics mainAnalytics = sMainAnalytics.get(namespace);

        if (mainAnalytics == null) {
            // The base path is a folder of the library, as for the other stores; the tracking code
            // is read by the instance itself.
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Analytics");
            // With an identifier the folder sits directly under the library root rather than under
            // "Analytics": identifier "shop" gives <library>/shop.
            if (identifier != null) {
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            }
            mainAnalytics = new MainAnalytics(basePath, identifier);
            sMainAnalytics.put(namespace, mainAnalytics);
        }
        // Every call locks a reference, including the one that created the instance, so each get
        // must be paired with releaseMainAnalytics.
        mainAnalytics.lockRef();
        return mainAnalytics;
    }

    public static MainAnalytics getMainAnalytics() {
        return getMainAnalyticsForIdentifier(null);
    }

    public static void releaseMainAnalytics(MainAnalytics mainAnalytics) {
        mainAnalytics.unlockRef();
    }

    protected AppSettings mAppSettings;
    protected String mBasePath;
    private String mIdentifier;
    private Tracker mTracker;

    public MainAnalytics(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // The settings must be assigned before initTracker, because getTrackingCode reads the
        // tracking code from them.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        initTracker();
    }

    protected void initTracker() {
        String trackingCode = getTrackingCode();
        Tracker tracker = getTrackerForTrackingCode(trackingCode);
        mTracker = tracker;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void sendEventForCategory(String category, String action, String label, Number value) {
        if (mTracker != null) {
            HitBuilders.EventBuilder builder = createEventWithCategory(category, action, label, value);
            mTracker.send(builder.build());
        }
    }

    public void trackScreen(StoreCatalog booksStoreCatalog, String name, DisplayUnit displayUnit) {
        if (mTracker != null) {
            // The screen name joins track code and name, e.g. "books:home"; the screen view is
            // sent before the event, which carries the display unit identifier as its label and no
            // value.
            String trackCode = booksStoreCatalog.getTrackCode();
            HitBuilders.EventBuilder builder = createEventWithCategory(trackCode, name, displayUnit.getIdentifier(), null);
            mTracker.setScreenName(String.format("%s:%s", trackCode, name));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            mTracker.send(builder.build());
        }
    }

    // private

    private Tracker getTrackerForTrackingCode(String trackingCode) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(BaseKit.getApplication());
        Tracker tracker = googleAnalytics.newTracker(trackingCode);

        if (tracker != null) {
            // Exception reporting is on only in builds that are not debuggable.
            tracker.enableExceptionReporting(!BaseKit.isDebuggable());
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        return tracker;
    }

    private String getTrackingCode() {
        // Sandbox builds use this fixed code instead of the one in the settings.
        if (BaseKit.usesSandbox()) {
            return "UA-XXXXXXXX-X";
        }
        return mAppSettings.getStringAtPath("Analytics/TrackingCode");
    }

    /**
     * Null arguments are left unset on the builder; the value is cut to a long, so 2.7 becomes 2.
     */
    private HitBuilders.EventBuilder createEventWithCategory(String category, String action, String label, Number value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        if (category != null) {
            builder.setCategory(category);
        }

        if (action != null) {
            builder.setAction(action);
        }

        if (label != null) {
            builder.setLabel(label);
        }

        if (value != null) {
            builder.setValue(value.longValue());
        }

        return builder;
    }

    // BKSingleInstance 구현

    public void didRelease() {
        super.didRelease();
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainAnalytics) {
            // The key is derived the same way as on lookup, so exactly this instance's entry is
            // removed.
            String namespace = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainAnalytics.remove(namespace);
        }
    }
}
