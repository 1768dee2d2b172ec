/*
 * Gives each identifier one shared, reference-counted tracker that uploads reading track records
 * and queries user statistics through a TrackerAgent, then reports each outcome to its registered
 * observers. Requests go out through saveTrackList or queryUserStatsForPeriod. Results come back
 * through the TrackerAgent.Delegate callbacks, which also supply the agent with the current cloud
 * session and app settings. Instances come from getMainTrackerForIdentifier and must be handed
 * back through releaseMainTracker. didRelease then frees the MainCloud and AppSettings taken in
 * the constructor and removes the cache entry.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;

public class MainTracker extends BKSingleInstance implements TrackerAgent.Delegate {

    private String mBasePath;
    private String mIdentifier;
    private String mSessionKey;

    protected MainCloud mMainCloud;
    protected AppSettings mAppSettings;
    protected TrackerAgent mAgent;
    /**
     * Guarded by synchronizing on the list itself in every add, remove and notification.
     */
    protected ArrayList<TrackerObserver> mObservers;

    // MainTracker Manager

    private static HashMap<String, MainTracker> sMainTrackers = null;

    /**
     * A null identifier is cached under __MAIN__ and stored in the Tracker folder of the library
     * directory. Any other identifier gets a library folder of its own name. Each call locks a
     * reference that releaseMainTracker must later unlock.
     */
    public static MainTracker getMainTrackerForIdentifier(String identifier) {
        if (sMainTrackers == null)
            sMainTrackers = new HashMap<String, MainTracker>();
        String id = (identifier != null) ? identifier : "__MAIN__";
        MainTracker mainTracker = sMainTrackers.get(id);
        if (mainTracker == null) {
            String libraryPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(libraryPath, "Tracker");
            if (identifier != null)
                basePath = BKString.getStringByAppendingPathComponent(libraryPath, identifier);
            mainTracker = new MainTracker(basePath, identifier);
            sMainTrackers.put(id, mainTracker);
        }
        mainTracker.lockRef();
        return mainTracker;
    }

    public static MainTracker getMainTracker() {
        return getMainTrackerForIdentifier(null);
    }

    public static void releaseMainTracker(MainTracker mainTracker) {
        mainTracker.unlockRef();
    }

    /**
     * Creates the storage folder if it is missing, then takes the MainCloud and AppSettings for
     * the same identifier and wires a fresh agent to call back into this tracker.
     */
    public MainTracker(String basePath, String identifier) {
        super();
        mBasePath = basePath;
        mIdentifier = identifier;
        if (BKFileManager.directoryExistsAtPath(basePath) == false) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
        mAgent = new TrackerAgent(identifier);
        mAgent.setDelegate(this);
        mObservers = new ArrayList<TrackerObserver>();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setSessionKey(String key) {
        mSessionKey = key;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void addObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            // Adding the same observer twice is ignored, so each observer hears about an event
            // only once.
            if (mObservers.contains(observer) == false)
                mObservers.add(observer);
        }
    }

    public void removeObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void saveTrackList(ArrayList<TrackRecord> tracks) {
        mAgent.saveTrackList(tracks);
    }

    public void queryUserStatsForPeriod(String period, Range range, RunBlock handler) {
        mAgent.queryUserStatsForPeriod(period, range, handler);
    }

    // TrackerAgent.Delegate

    @Override
    public CloudSession getSessionForTrackerAgent(TrackerAgent agent) {
        // The session is read again on each request, so the agent gets whatever session the
        // MainCloud holds at that moment.
        return mMainCloud.getSession();
    }

    @Override
    public AppSettings getSettingsForTrackerAgent(TrackerAgent agent) {
        return mAppSettings;
    }

    @Override
    public void trackerAgentDidSaveTrackList(TrackerAgent agent, ArrayList<TrackRecord> tracks) {
        synchronized (mObservers) {
            // Iterating over a copy lets an observer add or remove observers from inside its
            // callback without a ConcurrentModificationException. Because the lock is reentrant,
            // the same thread can call addObserver or removeObserver while the lock is held.
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                // Null entries are skipped, because addObserver does not reject null.
                if (observer != null)
                    observer.trackerDidSaveTrackList(this, tracks);
            }
        }
    }

    @Override
    public void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent agent, ArrayList<TrackRecord> tracks, int error) {
        synchronized (mObservers) {
            // Same copy-then-notify pattern as above, passing the error code through unchanged.
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null)
                    observer.trackerDidFailToSaveTrackListWithError(this, tracks, error);
            }
        }
    }

    @Override
    public void trackerAgentDidReceiveUserStats(TrackerAgent agent, HashMap<String, Object> stats, String period) {
        synchronized (mObservers) {
            // The stats map and period are handed to every observer as received, not copied.
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null)
                    observer.trackerDidReceiveUserStats(this, stats, period);
            }
        }
    }

    @Override
    public void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent agent, String period, int error) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<TrackerObserver>(mObservers)) {
                if (observer != null)
                    observer.trackerDidFailToReceiveUserStatsForPeriod(this, period, error);
            }
        }
    }

    @Override
    public void didRelease() {
        // Releases what the constructor acquired, then removes this tracker from the cache so the
        // next lookup builds a new one.
        super.didRelease();
        //  Release MainCloud and AppSettings
        MainCloud.releaseMainCloud(mMainCloud);
        AppSettings.releaseMainSettings(mAppSettings);
        synchronized (sMainTrackers) {
            String id = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainTrackers.remove(id);
        }
    }

    // MainTracker.TrackerObserver

    public interface TrackerObserver {
        /**
         * Each callback receives the tracker that raised it, so one observer can tell several
         * trackers apart.
         */
        void trackerDidSaveTrackList(MainTracker tracker, ArrayList<TrackRecord> tracks);
        void trackerDidFailToSaveTrackListWithError(MainTracker tracker, ArrayList<TrackRecord> tracks, int error);
        void trackerDidReceiveUserStats(MainTracker tracker, HashMap<String, Object> stats, String period);
        void trackerDidFailToReceiveUserStatsForPeriod(MainTracker tracker, String period, int error);
    }

}
