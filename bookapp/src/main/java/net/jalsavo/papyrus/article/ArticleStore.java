/*
 * Gives each settings identifier one shared, reference-counted article store that hands download,
 * like, status and recommend-list operations to its own ArticleAgent. The store then passes the
 * agent's results on to registered observers. Stores are looked up or created in a static map
 * under that map's lock. Each lookup takes a reference that releaseMainStore gives back, and
 * didRelease frees the settings and drops the map entry so a later lookup builds a new store. The
 * agent calls back through the Delegate methods, which notify a copy of the observer list, and it
 * asks the store for its settings.
 */
package net.jalsavo.papyrus.article;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ArticleStore extends BKSingleInstance implements ArticleAgent.Delegate
{
	/**
	 * Each callback matches one agent delegate event and is passed on unchanged, with the store,
	 * not the agent, as the source.
	 */
	public interface StoreObserver
	{
		public void articleStoreWillStartDownloadArticle(ArticleStore articleStore, String article, long fileSize);
		public void articleStoreDidReceivePortionOfArticle(ArticleStore articleStore, String article, long receivedSize);
		public void articleStoreDidFinishDownloadArticle(ArticleStore articleStore, String article);
		public void articleStoreDidFailToDownloadArticleWithError(ArticleStore articleStore, String article, int error);
		public void articleStoreDidLikeArticle(ArticleStore articleStore, String article);
		public void articleStoreDidFailToLikeArticleWithError(ArticleStore articleStore, String article, int error);
		public void articleStoreDidReceiveStatusForArticle(ArticleStore articleStore, HashMap<String, Object> status, String article);
		public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore articleStore, String article, int error);
		public void articleStoreDidReceiveRecommendListForArticle(ArticleStore articleStore, ArrayList<Object> recommendList, String article);
		public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore articleStore, String article, int error);
	}
	
	private String mBasePath;
	private String mIdentifier;
	protected ArticleAgent mAgent;
	protected AppSettings mAppSettings;
	/**
	 * The list doubles as the lock guarding registration and notification.
	 */
	protected ArrayList<StoreObserver> mObservers;
	
	/**
	 * Singleton Pattern
	 */
	
	private static final HashMap<String, ArticleStore> sMainStores = new HashMap<String, ArticleStore>();

	/**
	 * A null identifier maps to the key "__MAIN__" and to the cache subdirectory "Articles"; any
	 * other identifier is both the key and the subdirectory name. So "shop" is stored under "shop"
	 * with base path cache/shop.
	 */
	public static ArticleStore getMainStoreForIdentifier(String identifier) {
		String key;
		if (identifier != null) {
			key = identifier;
		} else {
			key = "__MAIN__";
		}
		
		synchronized (sMainStores) {
			ArticleStore mainStore = sMainStores.get(key);
			if (mainStore == null) {
				String rootPath = BaseKit.getPathForCacheDirectory();
				String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Articles");
				if (identifier != null) {
					basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
				}
				mainStore = new ArticleStore(basePath, identifier);
				sMainStores.put(key, mainStore);
			}

			// A reference is taken on every call, for new and reused stores alike, so each call
			// needs one matching releaseMainStore.
			mainStore.lockRef();
			return mainStore;
		}
	}

	public static ArticleStore getMainStore() {
		return getMainStoreForIdentifier(null);
	}
	
	/**
	 * Gives back a reference taken by getMainStoreForIdentifier or getMainStore, holding the same
	 * map lock that lookups hold.
	 */
	public static void releaseMainStore(ArticleStore mainStore) {
		synchronized (sMainStores) {
			mainStore.unlockRef();
		}
	}

	/**
	 * Life cycle
	 */

	public ArticleStore(String basePath, String identifier)
	{
		// The base directory is created on first construction if it is missing, so later file
		// writes under getBasePath have a directory to go to.
		super();
		
		this.mBasePath = basePath;
		this.mIdentifier = identifier;

		if (!BKFileManager.directoryExistsAtPath(basePath)) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}
		
		// Settings are obtained per identifier here and handed back in didRelease, so the two must
		// stay paired.
		this.mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);
		this.mAgent = new ArticleAgent(identifier);
		// Registering as delegate is what routes the agent's results into the articleAgent methods
		// below.
		this.mAgent.setDelegate(this);
		this.mObservers = new ArrayList<StoreObserver>();
	}
	
	/**
     * Variables
     */
    
    public String getBasePath() {
    	return this.mBasePath;
    }
	
	public String getIdentifier() {
		return this.mIdentifier;
	}
    
    /**
     * Re-adding an observer already present, by equals, has no effect, so an observer is notified
     * once per event.
     */
    public void addObserver(StoreObserver observer) {
		synchronized (this.mObservers) {
			if (!this.mObservers.contains(observer)) {
				this.mObservers.add(observer);
			}
		}
	}
	
	public void removeObserver(StoreObserver observer) {
		synchronized (this.mObservers) {
			this.mObservers.remove(observer);
		}
	}

	/**
     * Public Methods
     */

    public void downloadArticle(String article, String path)
	{
		// All operations below only pass to the agent; their outcome reaches observers later
		// through the delegate callbacks.
		mAgent.downloadArticle(article, path);
	}

    public boolean isArticleDownloading(String article)
	{
		return mAgent.isArticleDownloading(article);
	}

    public void cancelDownloadingArticle(String article)
	{
		mAgent.cancelDownloadingArticle(article);
	}

    public void likeArticle(String article)
	{
		mAgent.likeArticle(article);
	}

    public void queryStatusForArticle(String article)
	{
		mAgent.queryStatusForArticle(article);
	}

    public void queryRecommendListForArticle(String article)
	{
		mAgent.queryRecommendListForArticle(article);
	}

	/**
	 * ArticleAgent.Delegate Methods
	 */
	
	public void articleAgentWillStartDownloadArticle(ArticleAgent articleAgent, String article, long fileSize)
	{
		// Observers are notified from a copy, so an observer that adds or removes itself during
		// the callback does not disturb this loop. Because Java monitors are reentrant, such a
		// call from the same thread does not block on this lock.
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreWillStartDownloadArticle(this, article, fileSize);
			}
		}
	}
	
	public void articleAgentDidReceivePortionOfArticle(ArticleAgent articleAgent, String article, long receivedSize)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidReceivePortionOfArticle(this, article, receivedSize);
			}
		}
	}
	
	public void articleAgentDidFinishDownloadArticle(ArticleAgent articleAgent, String article)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidFinishDownloadArticle(this, article);
			}
		}
	}
	
	public void articleAgentDidFailToDownloadArticleWithError(ArticleAgent articleAgent, String article, int error)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidFailToDownloadArticleWithError(this, article, error);
			}
		}
	}
	
	public void articleAgentDidLikeArticle(ArticleAgent articleAgent, String article)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidLikeArticle(this, article);
			}
		}
	}
	
	public void articleAgentDidFailToLikeArticleWithError(ArticleAgent articleAgent, String article, int error)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidFailToLikeArticleWithError(this, article, error);
			}
		}
	}
	
	public void articleAgentDidReceiveStatusForArticle(ArticleAgent articleAgent, HashMap<String, Object> status, String article)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidReceiveStatusForArticle(this, status, article);
			}
		}
	}

	public void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent articleAgent, String article, int error)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidFailToReceiveStatusForArticleWithError(this, article, error);
			}
		}
	}

	public void articleAgentDidReceiveRecommendListForArticle(ArticleAgent articleAgent, ArrayList<Object> recommendList, String article)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidReceiveRecommendListForArticle(this, recommendList, article);
			}
		}
	}
	
	public void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent articleAgent, String article, int error)
	{
		synchronized (this.mObservers) {
			for (StoreObserver observer : new ArrayList<StoreObserver>(this.mObservers)) {
				observer.articleStoreDidFailToReceiveRecommendListForArticleWithError(this, article, error);
			}
		}
	}
	
	/**
	 * The agent reads its settings from here, so it uses the same per-identifier settings the
	 * store acquired.
	 */
	public AppSettings getSettingsForArticleAgent(ArticleAgent articleAgent)
	{
		return this.mAppSettings;
	}
	
	/*
	 * BKSingleInstance Methods
	 */
	
	public void didRelease()
	{
		// The key is derived exactly as in getMainStoreForIdentifier; if the two derivations ever
		// differ, the released store would stay in the map and be handed out again.
		super.didRelease();
		
		AppSettings.releaseMainSettings(mAppSettings);
		
		synchronized (sMainStores) {
			String key;
			if (this.mIdentifier != null) {
				key = this.mIdentifier;
			} else {
				key = "__MAIN__";
			}
			sMainStores.remove(key);
		}
	}
}
