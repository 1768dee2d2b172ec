/*
 * Hands out one shared storage object per identifier and creates its directory on disk when
 * missing. getMainStorageForIdentifier looks up or builds the instance in a static map and takes a
 * reference with lockRef, and releaseMainStorage gives that reference back with unlockRef. When
 * the base class reports the release through didRelease, the entry is dropped from the map, so the
 * next lookup builds a fresh instance. Each lookup should be paired with one release.
 */
package net.jalsavo.papyrus.playlist;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PlaylistStorage extends BKSingleInstance {

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // PlaylistStorage (static)
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static HashMap<String, PlaylistStorage> sMainStorages = null;

    public static synchronized PlaylistStorage getMainStorageForIdentifier(String identifier) {
        if ( sMainStorages == null ) sMainStorages = new HashMap<String, PlaylistStorage>();
        // A null identifier and the literal "__MAIN__" share one key, so both return the same
        // instance.
        String key = (identifier != null ? identifier : "__MAIN__");
        PlaylistStorage mainStorage = sMainStorages.get(key);
        if ( mainStorage == null ) {
            String libraryDir = BaseKit.getPathForLibraryDirectory();
            String defaultBasePath = BKString.getStringByAppendingPathComponent(libraryDir, "Books");
            // A null identifier maps to <library>/Books; any other identifier becomes its own
            // folder, e.g. "kids" gives <library>/kids.
            String basePath = (identifier == null ? defaultBasePath : BKString.getStringByAppendingPathComponent(libraryDir, identifier));
            mainStorage = new PlaylistStorage(basePath, identifier);
            sMainStorages.put(key, mainStorage);
        }
        // Each caller takes its own reference, including the caller that created the instance, so
        // every call here needs a matching releaseMainStorage.
        mainStorage.lockRef();
        return mainStorage;
    }

    public static PlaylistStorage getMainStorage() {
        return getMainStorageForIdentifier(null);
    }

    /**
     * Synchronized on the class, like lookup and didRelease, so a release cannot interleave with a
     * lookup of the same key.
     */
    public static synchronized void releaseMainStorage(PlaylistStorage mainStorage) {
        mainStorage.unlockRef();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // PlaylistStorage
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    private String mBasePath;
    private String mIdentifier;

    /**
     * Makes sure the base directory exists before the storage is used.
     */
    public PlaylistStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        boolean basePathExists = BKFileManager.directoryExistsAtPath(basePath);
        if ( basePathExists == false ) BKFileManager.createDirectoryAtPath(basePath, true);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------
    // BKSingleInstance
    //--------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void didRelease() {
        super.didRelease();
        // Takes the same class lock as the static methods, so a lookup cannot see the entry after
        // it has started being removed.
        synchronized ( PlaylistStorage.class ) {
            String key = (mIdentifier != null ? mIdentifier : "__MAIN__");
            sMainStorages.remove(key);
        }
    }

}
