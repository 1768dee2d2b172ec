/*
 * Keeps one reference-counted store per identifier, each with its own cache directory, settings
 * and FacebookAgent, and passes paged queries for page posts and post attachments on to that
 * agent. getMainStoreForIdentifier creates or reuses a store held in a static map and locks a
 * reference on each call, so callers balance it with releaseMainStore. didRelease removes the
 * store from the map and releases its settings. The query methods read per-key paging data from
 * mPagingTokens to continue a listing past its first window. The store is the agent's delegate and
 * hands the session and settings back through its getters.
 */
package net.jalsavo.papyrus.venders.facebook;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;

public class FacebookStore extends BKSingleInstance implements FacebookAgent.Delegate {

    protected FacebookAgent mAgent;
    private FacebookSession mSession;

    private String mBasePath;
    private String mIdentifier;
    protected AppSettings mAppSettings;
    /**
     * Maps a page or post key to a dictionary holding "pagingToken" and "until", which the query
     * methods read to continue a listing.
     */
    protected HashMap<String,Object> mPagingTokens;

    /**
     * Static map from identifier to store, with "__MAIN__" standing for a null identifier; it is
     * created lazily on the first lookup.
     */
    private static HashMap<String,FacebookStore> sMainStores = null;

    public static FacebookStore getMainStoreForIdentifier(String identifier)
    {
        if (sMainStores == null)
            sMainStores = new HashMap<String,FacebookStore>();

        // A null identifier falls back to "__MAIN__" so the default store has one slot; didRelease
        // must use the same rule to find the entry again.
        String identKey = (identifier != null) ? identifier : "__MAIN__";
        FacebookStore mainStore = sMainStores.get(identKey);
        if (mainStore == null) {
            String rootPath = BaseKit.getPathForCacheDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Facebook");
            // With an identifier, the directory is named after it directly under the cache root
            // rather than "Facebook", e.g. "shop" gives <cache>/shop and null gives
            // <cache>/Facebook.
            if (identifier != null)
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);

            mainStore = new FacebookStore(basePath, identifier);
            sMainStores.put(identKey, mainStore);
        }

        // The reference is locked on every call, including when an existing store is reused, so
        // each get needs its own releaseMainStore.
        mainStore.lockRef();

        return mainStore;
    }

    public static FacebookStore getMainStore()
    {
        return getMainStoreForIdentifier(null);
    }

    public static void releaseMainStore(FacebookStore mainStore)
    {
        mainStore.unlockRef();
    }

    public FacebookStore(String basePath, String identifier)
    {
        mBasePath = basePath;
        mIdentifier = identifier;

        // Makes sure the base directory exists before the session file is read from or written to
        // it.
        if (BKFileManager.directoryExistsAtPath(basePath) == false)
            BKFileManager.createDirectoryAtPath(basePath, true);

        // Settings are taken per identifier, and didRelease releases them again.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

        mAgent = new FacebookAgent();
        // Registered as delegate so the agent can ask this store for the session and settings.
        mAgent.setDelegate(this);

        mPagingTokens = new HashMap<String,Object>();

        // Runs last because getPathForSession depends on mBasePath being set.
        loadSession();
    }

    public void queryPostsForPage(String page, Range range, RunBlock handler)
    {
        HashMap<String,Object> pagingDict = BKHashMap.getDictionaryForKey(mPagingTokens, page);
        // Location 0 means start from the first item, so stored paging data is ignored; e.g. range
        // {0,20} sends a null token and until 0, while {20,20} sends the stored values.
        if (range.location == 0)
            pagingDict = null;

        String pagingToken = null;
        if (pagingDict != null)
            pagingToken = BKHashMap.getStringForKey(pagingDict, "pagingToken");

        // 0 is sent when there is no paging data to continue from.
        int until = 0;
        if (pagingDict != null)
            until = BKHashMap.getNumberForKey(pagingDict, "until").intValue();

        // Only the length goes to the agent; the location only decides whether to continue or
        // restart.
        mAgent.queryPostsForPage(page, (int)range.length, pagingToken, until, handler);
    }

    public void queryAttachmentsForPost(String post, Range range, RunBlock handler)
    {
        // Uses the same scheme as queryPostsForPage, keyed by post instead of page, in the same
        // shared map.
        HashMap<String,Object> pagingDict = BKHashMap.getDictionaryForKey(mPagingTokens, post);
        if (range.location == 0)
            pagingDict = null;

        String pagingToken = null;
        if (pagingDict != null)
            pagingToken = BKHashMap.getStringForKey(pagingDict, "pagingToken");

        int until = 0;
        if (pagingDict != null)
            until = BKHashMap.getNumberForKey(pagingDict, "until").intValue();

        mAgent.queryAttachmentsForPost(post, (int)range.length, pagingToken, until, handler);
    }

    private void loadSession()
    {
        // Reads the dictionary stored in session.xml under the base path.
        HashMap<String,Object> sessionDict = BKHashMap.getDictionaryWithContentsOfFile(getPathForSession());

        mSession = null;

        if (sessionDict.isEmpty() == false) {
        }
    }

    private void saveSession()
    {
        HashMap<String,Object> sessionDict = new HashMap<String,Object>();
        if (mSession != null) {
            BKHashMap.writeDictionaryToFile(sessionDict, getPathForSession());
        }
    }

    private void discardSession()
    {
        // Deletes the session file from disk.
        BKFileManager.removeItemAtPath(getPathForSession());
    }

    private String getPathForSession()
    {
        // The session file is <base>/session.xml.
        return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    //
    // FacebookAgent.Delegate
    //

    @Override
    public void facebookAgentDidReceivePostsForPage(FacebookAgent facebookAgent, ArrayList<Object> posts, String page, String pagingToken, int until)
    {
    }

    @Override
    public void facebookAgentDidFailToReceivePostsForPage(FacebookAgent facebookAgent, String page, int error)
    {}

    @Override
    public void facebookAgentDidReceiveAttachmentsForPost(FacebookAgent facebookAgent, ArrayList<Object> attachments, String post, String pagingToken, int until)
    {
    }

    @Override
    public void facebookAgentDidFailToReceiveAttachmentsForPost(FacebookAgent facebookAgent, String post, int error)
    {}

    /**
     * Hands the agent the current session, which may be null.
     */
    @Override
    public FacebookSession getSessionForFacebookAgent(FacebookAgent youtubeAgent)
    {
        return mSession;
    }

    @Override
    public AppSettings getSettingsForFacebookAgent(FacebookAgent facebookAgent)
    {
        return mAppSettings;
    }

    @Override
    public void didRelease()
    {
        super.didRelease();

        // Releases the settings reference taken in the constructor.
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainStores) {
            // Key rule matches getMainStoreForIdentifier, so the next lookup for this identifier
            // builds a fresh store.
            String identKey = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStores.remove(identKey);
        }
    }

}
