/*
 * Hosts the store screen for one display unit of a catalog. It builds the object views of an SBML
 * page and registers every button, label and image bound to a product, item, file, membership,
 * points pool, catalog, media URL or time source in two-level maps. updateStatus then refreshes
 * all of them from store and storage state. Nearly every service is reached through the Delegate,
 * so one must be set before use. The view is also data source and delegate for nested panes,
 * banners, showcases, cards, cells and widgets, extending each child's display unit before
 * assigning it. Script contexts get wrapped include, require and fetch functions and a Bridge back
 * into the view.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.FontUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import android.net.Uri;
import java.util.Calendar;
import java.util.Locale;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.SubscriptionInfo;
import java.lang.reflect.Method;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusWebView;
import org.liquidplayer.javascript.JSValue;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.store.StoreModuleResourceLoader;
import org.liquidplayer.javascript.JSFunction;
import android.graphics.drawable.Drawable;
import java.text.DecimalFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.DateFormatter;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.sbml.Sbml;
import android.graphics.drawable.BitmapDrawable;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.basekit.URLUtils;
import android.view.ViewGroup;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;

//============================================================
// StoreBaseView
//============================================================

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {

	//============================================================
	// Attributes
	//============================================================

	protected Delegate mDelegate;
	/**
	 * Loader taken from the owning StoreObjectView in setOwner. When it is null, getResourceLoader
	 * falls back to the topmost content view's loader and then to the catalog's loader.
	 */
	protected PapyrusResourceLoader mResourceLoader;
	/**
	 * Registry of product-bound views. It maps a product identifier to a role key such as
	 * "purchaseButton" or "priceLabel", and that key to every view registered for the pair.
	 * updateStatus walks it to refresh each view, and resetSubviews empties it.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
	/**
	 * Same two-level registry keyed by item identifier, with roles such as "openButton",
	 * "downloadButton", "wishlistButton" and "readingProgressLabel".
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
	/**
	 * Registry keyed by "basePath:filename". updateStatus splits the key on the colon to look the
	 * StoreFile up again, so neither the base path nor the filename may contain a colon.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
	/**
	 * Registry keyed by membership identifier. Its views keep their current state for as long as
	 * the main store reports that it is inquiring memberships.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
	/**
	 * Registry keyed by points identifier. It holds points buttons, points labels and refill
	 * labels, all refreshed from the store's PointsInfo.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
	/**
	 * Registry keyed by catalog identifier. It holds the notice marks that are shown while the
	 * catalog has new notices.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
	/**
	 * Registry keyed by the string form of a media URL. It holds media buttons, labels, progress
	 * views and sliders for that file or stream.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
	/**
	 * Registry keyed by a time-source name. Each refresh asks the delegate for that source's
	 * expire time and duration.
	 */
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
	/**
	 * Info labels grouped by info type such as "user-id" or "app-version", in a single-level map
	 * from type to labels.
	 */
	protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
	/**
	 * Date labels with no text of their own. They show the current time and are refreshed together
	 * by updateDateLabels.
	 */
	protected ArrayList<PapyrusLabel> mDateLabels;
	/**
	 * Optional fixed date per label. When a label has an entry here, updateDateLabel shows that
	 * date instead of the time passed in.
	 */
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	/**
	 * Panes views created for this page. unloadOffscreenViews asks each of them to drop panes that
	 * are off screen.
	 */
	private ArrayList<PanesObjectView> mPanesViews;
	/**
	 * Every nested StoreObjectView created for this page. Most lookups, refreshes and back presses
	 * are forwarded to these views in creation order.
	 */
	private ArrayList<StoreObjectView> mStoreViews;
	/**
	 * Showcase views created for this page, in creation order. getShowcaseView returns the first
	 * one, and sorting works on those that declare themselves sortable.
	 */
	private ArrayList<ShowcaseObjectView> mShowcaseViews;
	/**
	 * Buttons of type "bgm". Their selected state follows the delegate's answer to whether
	 * background music is playing.
	 */
	protected ArrayList<PapyrusButton> mActionButtons;
	/**
	 * Single slot for a handler to run after the current display-unit extension ends. A second
	 * schedule made while extending replaces the first.
	 */
	protected RunBlock mPostExtendHandler;
	/**
	 * When true, every expiry label is hidden whatever its product or membership state. Each
	 * expiry updater applies this flag last.
	 */
	private boolean mExpiryLabelsHidden;
	/**
	 * Set by release. An extension that completes afterwards still marks the unit extended, but it
	 * runs neither the caller's handler nor the post-extend handler.
	 */
	protected boolean mCancelExtending;
	/**
	 * True from didDisappear until the next setDisplayUnit. Script calls made in between reuse the
	 * existing context, possibly null, instead of loading a new one.
	 */
	protected boolean mDisappeared;
	/**
	 * View used as the default cover. Cover image views and cover buttons set it, and
	 * getDefaultCoverView creates a placeholder when none has been set.
	 */
	protected View mDefaultCoverView;
	private DisplayUnit mDisplayUnit;
	private StoreCatalog mCatalog;
	private String mLayout;
	/**
	 * Created lazily by getScriptContext and dropped by setDisplayUnit. It stays null whenever
	 * loadScriptContext yields no context.
	 */
	protected BKScriptContext mScriptContext;
	/**
	 * Timer that refreshes download progress. It exists only while at least one registered view
	 * shows a running item or file download.
	 */
	protected Timer mDownloadingTimer;
	/**
	 * Buttons and labels that currently show progress for mDownloadingItem. The list is dropped at
	 * the start of every updateStatus and rebuilt by the updaters.
	 */
	protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
	/**
	 * Last item that any updater found downloading. Progress refreshes for every view in
	 * mDownloadingItemViews read from this item.
	 */
	protected StoreItem mDownloadingItem;
	protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
	protected StoreFile mDownloadingFile;
	/**
	 * Set when a label shows points for a product, so that needsInquiringPoints answers true even
	 * when no nested view needs points.
	 */
	protected boolean mNeedsInquiringPoints;
	/**
	 * True from extendDisplayUnit until didFinishExtendJobs has run both handlers.
	 * schedulePostExtendHandler reads it to decide whether to wait.
	 */
	protected boolean mExtendingDisplayUnit;
	/**
	 * Object views kept across reloadData so that matching objects in the rebuilt page can reuse
	 * them. The field is null outside that window.
	 */
	protected ArrayList<PapyrusObject> mObjectCache;
	/**
	 * This member and the next three exist only when BaseKit.usesProfile() is true. startProfile,
	 * finishProfile and layoutStatsLabel must not be called otherwise.
	 */
	protected BKTimeProfile mStatsProfile;
	protected BKLabel mStatsLabel;
	protected BKGeometry.BKGravity mStatsGravity;
	protected boolean mInvertsStats;

	//============================================================
	// Static
	//============================================================

	public static StoreBaseView getStoreViewForDescendant(View descendant) {
		// Walks up from the descendant's parent, not from the descendant itself, and returns the
		// nearest ancestor that is a StoreBaseView. It returns null when the chain of parents ends
		// without finding one.
		View view = (View) descendant.getParent();
		while( view != null ) {
			if( view instanceof StoreBaseView ) {
				return (StoreBaseView) view;
			}
			view = (View) view.getParent();
		}
		return null;
	}

	//============================================================
	// Initialization
	//============================================================
	
	public StoreBaseView(Context context) {
		super(context);
		// initialization code is written in initAttributes
	}

	public StoreBaseView(Context context, Rect frame) {
		super(context, frame);
		// initialization code is written in initAttributes
	}

	public StoreBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initialization code is written in initAttributes
	}
		
	public StoreBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// initialization code is written in initAttributes
	}

	/**
	 * Creates every registry and view list once. resetSubviews later clears them in place, so the
	 * collection objects stay the same for the life of the view.
	 */
	@Override
	protected void initAttributes() {
		super.initAttributes();
		mProductsDict = new HashMap<>();
		mItemsDict = new HashMap<>();
		mFilesDict = new HashMap<>();
		mMembershipsDict = new HashMap<>();
		mPointsDict = new HashMap<>();
		mCatalogsDict = new HashMap<>();
		mURLsDict = new HashMap<>();
		mTimesDict = new HashMap<>();
		mInfosDict = new HashMap<>();
		mDateLabels = new ArrayList<>();
		mDatesDict = new HashMap<>();
		mTimersDict = new HashMap<>();
		mStoreViews = new ArrayList<>();
		mPanesViews = new ArrayList<>();
		mShowcaseViews = new ArrayList<>();
		mActionButtons = new ArrayList<>();
		// Profiling defaults: top-left placement and dark text on light. A subclass can change
		// mStatsGravity after calling super, and layoutStatsLabel picks up the new gravity the
		// next time it runs.
		if( BaseKit.usesProfile() ) {
			mStatsProfile = new BKTimeProfile();
			mStatsGravity = BKGeometry.BKGravity.TopLeft;
			mInvertsStats = false;
		}
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();
		// Only profiling builds get the stats label. It uses a tiny system font on a
		// half-transparent white background, and mInvertsStats switches it to white text on opaque
		// black.
		if( BaseKit.usesProfile() ) {
			mStatsLabel = new BKLabel(getContext(), getBounds());
			mStatsLabel.setFont(FontUtils.getSystemFontWithSize(6.0f));
			mStatsLabel.setBackgroundColor(Color.argb(0x80, 0xff, 0xff, 0xff));
			mStatsLabel.setTextColor(Color.BLACK);
			mStatsLabel.setContentEdgeInsets(new Side(DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(3.0f)));
			if( mInvertsStats ) {
				mStatsLabel.setBackgroundColor(Color.argb(0xff, 0x00, 0x00, 0x00));
				mStatsLabel.setTextColor(Color.WHITE);
			}
			// Added as a child only once. layoutStatsLabel later positions it, unhides it and
			// brings it in front of the page content.
			addView(mStatsLabel);
		}
	}

	//============================================================
	// DisplayUnit
	//============================================================
	
	public StoreCatalog getCatalog() {
		return mCatalog;
	}
		
	public DisplayUnit getDisplayUnit() {
		return mDisplayUnit;
	}
		
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
		
	public Delegate getDelegate() {
		return mDelegate;
	}
		
	/**
	 * Switching units drops every registered view and nested store view, so the caller must build
	 * the page again afterwards. The script context reference is only cleared, not unloaded.
	 * reloadData therefore calls didDisappear before this, so the old context's bridges are
	 * already deactivated.
	 */
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		mCatalog = catalog;
		mDisplayUnit = displayUnit;
		resetSubviews();
		mScriptContext = null;
		mDisappeared = false;
	}

	/**
	 * The base class reports no valid content. The showcase empty-view and search-intro handling
	 * remove a view whose answer is false once its unit has been extended.
	 */
	public boolean hasValidContents() {
		return false;
	}

	/**
	 * The base class needs no background loading. Subclasses that load content off the main thread
	 * override this.
	 */
	public boolean needsBackgroundLoading() {
		return false;
	}
		
	/**
	 * True between didDisappear and the next setDisplayUnit.
	 */
	public boolean isDisappeared() {
		return mDisappeared;
	}
	
	/**
	 * True while an extension started by extendDisplayUnit has not yet finished its handlers.
	 */
	public boolean isExtending() {
		return mExtendingDisplayUnit;
	}
		
	//============================================================
	// View Context
	//============================================================
		
	public MainStore getMainStore() {
		// Each service getter below forwards to the delegate without a null check. mDelegate must
		// therefore be set before any of them is called, directly or through updateStatus, the
		// environment builders or the view factory.
		return mDelegate.getMainStoreForStoreView(this);
	}
	
	public MainCloud getMainCloud() {
		return mDelegate.getMainCloudForStoreView(this);
	}
	
	public MainTracker getMainTracker() {
		return mDelegate.getMainTrackerForStoreView(this);
	}
	
	public MainAnalytics getMainAnalytics() {
		return mDelegate.getMainAnalyticsForStoreView(this);
	}
	
	public ArticleStore getArticleStore() {
		return mDelegate.getArticleStoreForStoreView(this);
	}

	public PackageStorage getPackageStorage() {
		return mDelegate.getPackageStorageForStoreView(this);
	}

	public MyBooksStorage getBooksStorage() {
		return mDelegate.getBooksStorageForStoreView(this);
	}

	public StoreFileStorage getFileStorage() {
		return mDelegate.getFileStorageForStoreView(this);
	}

	public BookcaseStorage getBookcaseStorage() {
		return mDelegate.getBookcaseStorageForStoreView(this);
	}

	public RecentBookList getRecentBooks() {
		return mDelegate.getRecentBooksForStoreView(this);
	}

	public ReadingNoteList getReadingNotes() {
		return mDelegate.getReadingNotesForStoreView(this);
	}

	public ReadingHistory getReadingHistory() {
		return mDelegate.getReadingHistoryForStoreView(this);
	}

	public PlaylistStorage getPlaylistStorage() {
		return mDelegate.getPlaylistStorageForStoreView(this);
	}

	public WishList getWishList() {
		return mDelegate.getWishListForStoreView(this);
	}

	public AppSettings getAppSettings() {
		return mDelegate.getAppSettingsForStoreView(this);
	}
	
	public UserSettings getUserSettings() {
		return mDelegate.getUserSettingsForStoreView(this);
	}
	
	public SharedPreferences getUserDefaults() {
		return mDelegate.getUserDefaultsForStoreView(this);
	}

	public BKScriptRuntime getScriptRuntime() {
		return mDelegate.getScriptRuntimeForStoreView(this);
	}

	public ReadingSeries getReadingSeries() {
		return mDelegate.getReadingSeriesForStoreView(this);
	}

	/**
	 * May be null. getTemplateVariables and getEnvironment then fall back to the host app's
	 * identifier from PapyrusAppInfo.
	 */
	public String getAppID() {
		return mDelegate.getAppIDForStoreView(this);
	}

	/**
	 * The base class has no screen name. Subclasses that report screens override this.
	 */
	public String getScreenName() {
		return null;
	}
		
	//============================================================
	// Life Cycle
	//============================================================
	
	public void didAppear() {

	}
		
	/**
	 * Stops the progress timer and deactivates the script bridges, so JavaScript calls that arrive
	 * later are ignored. The context itself stays in mScriptContext, and script calls reuse it
	 * while mDisappeared is true.
	 */
	public void didDisappear() {
		if( mDownloadingTimer != null ) {
			stopDownloadingTimer();
		}
		if( mScriptContext != null ) {
			unloadScriptContext(mScriptContext);
		}
		mDisappeared = true;
	}
		
	public void didSuspend() {
		
	}
		
	public void didResume() {
		
	}

	public void discardCaches() {

	}
	
	/**
	 * Keeps the objects that a subclass hands out through leaseObjects and detaches their views.
	 * The rebuild inside reloadData can then take matching views back through
	 * getCachedViewForObject. The base leaseObjects returns an empty list, so in this class
	 * nothing is kept.
	 */
	public void cacheObjects() {
		mObjectCache = new ArrayList<>();
		for( PapyrusObject object : leaseObjects() ) {
			mObjectCache.add(object);
			if( object.getView() != null ) {
				removeFromSuperview(object.getView());
			}
		}
	}
	
	public void purgeCachedObjects() {
		// Whatever the rebuild did not reuse is deactivated and released here. Reused entries were
		// already removed from the cache when they were taken, so they are left alone.
		for( PapyrusObject object : BKArrayList.safeArray(mObjectCache) ) {
			if( object.getView() != null ) {
				PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
				if( objectView != null ) {
					objectView.deactivate();
					objectView.release();
				}
			}
		}
		mObjectCache = null;
	}
	
	/**
	 * Hook for subclasses to expose their current objects for caching. The base returns a new
	 * empty list on every call.
	 */
	public ArrayList<PapyrusObject> leaseObjects() {
		return new ArrayList<>();
	}
	
	/**
	 * The order matters. Views are cached before didDisappear tears the page down. setDisplayUnit
	 * with the same unit and catalog clears the registries for a fresh build, and didAppear starts
	 * the view again. Leftovers are released only at the end, so views that were reused survive.
	 */
	public void reloadData() {
		cacheObjects();
		didDisappear();
		setDisplayUnit(mDisplayUnit, mCatalog);
		didAppear();
		purgeCachedObjects();
	}
	
	//============================================================
	// Status
	//============================================================
	
	public void updateStatus() {
		// Download tracking is cleared first. Each updater that finds a download in progress
		// re-registers its view and restarts the timer, so only views that are still downloading
		// keep receiving progress ticks.
		resetDownloadingViews();

		// Products

		for( String identifier : mProductsDict.keySet() ) {
			// Each role registered for this product is refreshed against the product as the main
			// store currently knows it. The product may be null if the store has not loaded it.
			HashMap<String, Object> productDict = BKHashMap.getDictionaryForKey(mProductsDict, identifier);
			StoreProduct product = getMainStore().getProductForIdentifier(identifier);
			for( Object expiredView : BKHashMap.getSafeArrayForKey(productDict, "expiredView") ) {
				updateExpiredViewForProduct((PapyrusObjectView) expiredView, product);
			}
			for( Object purchaseButton : BKHashMap.getSafeArrayForKey(productDict, "purchaseButton") ) {
				updatePurchaseButtonForProduct((PapyrusButton) purchaseButton, product);
			}
			for( Object previewButton : BKHashMap.getSafeArrayForKey(productDict, "previewButton") ) {
				updatePreviewButtonForProduct((PapyrusButton) previewButton, product);
			}
			for( Object priceLabel : BKHashMap.getSafeArrayForKey(productDict, "priceLabel") ) {
				updatePriceLabelForProduct((PapyrusLabel) priceLabel, product);
			}
			for( Object purchaseDateLabel : BKHashMap.getSafeArrayForKey(productDict, "purchaseDateLabel") ) {
				updatePurchaseDateLabelForProduct((PapyrusLabel) purchaseDateLabel, product);
			}
			for( Object expiredDateLabel : BKHashMap.getSafeArrayForKey(productDict, "expiredDateLabel") ) {
				updateExpiredDateLabelForProduct((PapyrusLabel) expiredDateLabel, product);
			}
			for( Object expiryLabel : BKHashMap.getSafeArrayForKey(productDict, "expiryLabel") ) {
				updateExpiryLabelForProduct((PapyrusLabel) expiryLabel, product);
			}
			for( Object pointsLabel : BKHashMap.getSafeArrayForKey(productDict, "pointsLabel") ) {
				// Points labels keep their previous text while the store is still inquiring
				// points. They are refreshed on a later updateStatus.
				if( !getMainStore().isInquiringPoints() ) {
					updatePointsLabelForProduct((PapyrusLabel) pointsLabel, product);
				}
			}
		}

		// Items

		for( String identifier : mItemsDict.keySet() ) {
			// Item roles cover opening, updating, downloading, reading progress, reading done and
			// the wishlist. Each is refreshed against the store's current StoreItem.
			HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(mItemsDict, identifier);
			StoreItem item = getMainStore().getItemForIdentifier(identifier);
			for( Object readingDoneView : BKHashMap.getSafeArrayForKey(itemDict, "readingDoneView")  ) {
				updateReadingDoneViewForItem((PapyrusObjectView) readingDoneView, item);
			}
			for( Object openButton : BKHashMap.getSafeArrayForKey(itemDict, "openButton") ) {
				updateOpenButtonForItem((PapyrusButton) openButton, item);
			}
			for( Object updateButton : BKHashMap.getSafeArrayForKey(itemDict, "updateButton") ) {
				updateUpdateButtonForItem((PapyrusButton) updateButton, item);
			}
			for( Object downloadButton : BKHashMap.getSafeArrayForKey(itemDict, "downloadButton") ) {
				updateDownloadButtonForItem((PapyrusButton) downloadButton, item);
			}
			for( Object readingProgressButton : BKHashMap.getSafeArrayForKey(itemDict, "readingProgressButton") ) {
				updateReadingProgressButtonForItem((PapyrusButton) readingProgressButton, item);
			}
			for( Object readingDoneButton : BKHashMap.getSafeArrayForKey(itemDict, "readingDoneButton") ) {
				updateReadingDoneButtonForItem((PapyrusButton) readingDoneButton, item);
			}
			for( Object wishlistButton : BKHashMap.getSafeArrayForKey(itemDict, "wishlistButton") ) {
				updateWishlistButtonForItem((PapyrusButton) wishlistButton, item);
			}
			for( Object downloadLabel : BKHashMap.getSafeArrayForKey(itemDict, "downloadLabel") ) {
				updateDownloadLabelForItem((PapyrusLabel) downloadLabel, item);
			}
			for( Object readingProgressLabel : BKHashMap.getSafeArrayForKey(itemDict, "readingProgressLabel") ) {
				updateReadingProgressLabelForItem((PapyrusLabel) readingProgressLabel, item);
			}
		}

		// Files

		for( String fileKey : mFilesDict.keySet() ) {
			// The key has the form basePath:filename. Token 0 is therefore the base path and token
			// 1 the filename, in the order the file storage lookup expects.
			HashMap<String, Object> fileDict = BKHashMap.getSafeDictionaryForKey(mFilesDict, fileKey);
			ArrayList<String> keyTokens = BKString.getComponentsSeparatedByString(fileKey, ":");
			StoreFile file = getFileStorage().getFileForFilename(keyTokens.get(1), keyTokens.get(0), mCatalog);
			for( Object downloadButton : BKHashMap.getSafeArrayForKey(fileDict, "downloadButton") ) {
				updateDownloadButtonForFile((PapyrusButton) downloadButton, file);
			}
			for( Object downloadLabel : BKHashMap.getSafeArrayForKey(fileDict, "downloadLabel") ) {
				updateDownloadLabelForFile((PapyrusLabel) downloadLabel, file);
			}
		}

		// Memberships

		for( String identifier : mMembershipsDict.keySet() ) {
			// While memberships are being inquired, every membership view keeps its current state.
			// The check is repeated for each view rather than once per identifier.
			HashMap<String, Object> membershipDict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, identifier);
			StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
			for( Object expiredView : BKHashMap.getSafeArrayForKey(membershipDict, "expiredView") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateExpiredViewForMembership((PapyrusObjectView) expiredView, membership);
				}
			}
			for( Object subscribeButton : BKHashMap.getSafeArrayForKey(membershipDict, "subscribeButton") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateSubscribeButtonForMembership((PapyrusButton) subscribeButton, membership);
				}
			}
			for( Object subscribeDateLabel : BKHashMap.getSafeArrayForKey(membershipDict, "subscribeDateLabel") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateSubscribeDateLabelForMembership((PapyrusLabel) subscribeDateLabel, membership);
				}
			}
			for( Object expiredDateLabel : BKHashMap.getSafeArrayForKey(membershipDict, "expiredDateLabel") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateExpiredDateLabelForMembership((PapyrusLabel) expiredDateLabel, membership);
				}
			}
			for( Object membershipNumberLabel : BKHashMap.getSafeArrayForKey(membershipDict, "membershipNumberLabel") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateMembershipNumberLabelForMembership((PapyrusLabel) membershipNumberLabel, membership);
				}
			}
			for( Object expiryLabel : BKHashMap.getSafeArrayForKey(membershipDict, "expiryLabel") ) {
				if( !getMainStore().isInquiringMemberships() ) {
					updateExpiryLabelForMembership((PapyrusLabel) expiryLabel, membership);
				}
			}
		}

		// Points

		for( String identifier : mPointsDict.keySet() ) {
			// Points roles are refreshed from the store's StorePoints. Their amounts come from the
			// PointsInfo that each updater looks up.
			HashMap<String, Object> pointsDict = BKHashMap.getDictionaryForKey(mPointsDict, identifier);
			StorePoints points = getMainStore().getPointsForIdentifier(identifier);
			for( Object pointsButton : BKHashMap.getSafeArrayForKey(pointsDict, "pointsButton") ) {
				updatePointsButtonForPoints((PapyrusButton) pointsButton, points);
			}
			for( Object pointsLabel : BKHashMap.getSafeArrayForKey(pointsDict, "pointsLabel") ) {
				updatePointsLabelForPoints((PapyrusLabel) pointsLabel, points);
			}
			for( Object refillLabel : BKHashMap.getSafeArrayForKey(pointsDict, "refillLabel") ) {
				updateRefillLabelForPoints((PapyrusLabel) refillLabel, points);
			}
		}

		// Catalogs

		for( String identifier : mCatalogsDict.keySet() ) {
			// Notice marks are shown or hidden according to whether this catalog has new notices.
			HashMap<String, Object> catalogDict = BKHashMap.getDictionaryForKey(mCatalogsDict, identifier);
			StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);
			for( Object noticeMark : BKHashMap.getSafeArrayForKey(catalogDict, "noticeMark") ) {
				updateNoticeMarkForCatalog((PapyrusObjectView) noticeMark, catalog);
			}
		}

		// Infos

		for( String type : mInfosDict.keySet() ) {
			// Info labels are refreshed by type, for example to show the current user identifier
			// or the app version.
			for( Object infoLabel : BKHashMap.getSafeArrayForKey(mInfosDict, type) ) {
				updateInfoLabelForType((PapyrusLabel) infoLabel, type);
			}
		}

		// Actions

		updateActionButtons();

		// Downloading

		updateDownloadingViews();
	}
		
	/**
	 * This and the next two reloaders only forward to the nested store views. This view keeps no
	 * list of its own for them.
	 */
	public void reloadMyBooksView() {
		for( StoreObjectView storeView : mStoreViews ) {
			storeView.reloadMyBooksView();
		}
	}
	
	public void reloadReadingsView() {
		for( StoreObjectView storeView : mStoreViews ) {
			storeView.reloadReadingsView();
		}
	}

	public void reloadPurchasesView() {
		for( StoreObjectView storeView : mStoreViews ) {
			storeView.reloadPurchasesView();
		}
	}

    /**
     * A lighter pass than updateStatus. It refreshes only the time-dependent expiry and refill
     * labels, then repeats the same walk inside every nested store view.
     */
    public void updateExpiryLabels()
    {
        //
        // product
        //
        for (String sku : mProductsDict.keySet()) {
            // Product expiry labels are recomputed against the current time. mExpiryLabelsHidden
            // still wins inside the updater.
            HashMap<String, Object> productDict = BKHashMap.getSafeDictionaryForKey(mProductsDict, sku);
            StoreProduct product = getMainStore().getProductForIdentifier(sku);
            ArrayList<Object> expiryLabels = BKHashMap.getSafeArrayForKey(productDict, "expiryLabel");
            for (Object expiryLabel : expiryLabels) {
                updateExpiryLabelForProduct((PapyrusLabel)expiryLabel, product);
            }
        }

        //
        // membership
        //
        for (String sku : mMembershipsDict.keySet()) {
            HashMap<String, Object> membershipDict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, sku);
            StoreMembership membership = getMainStore().getMembershipForIdentifier(sku);
            ArrayList<Object> expiryLabels = BKHashMap.getSafeArrayForKey(membershipDict, "expiryLabel");
            for (Object expiryLabel : expiryLabels) {
                updateExpiryLabelForMembership((PapyrusLabel)expiryLabel, membership);
            }
        }

        //
        // points
        //
        for (String sku : mPointsDict.keySet()) {
            HashMap<String, Object> pointsDict = BKHashMap.getDictionaryForKey(mPointsDict, sku);
            StorePoints points = getMainStore().getPointsForIdentifier(sku);
            ArrayList<Object> refillLabels = BKHashMap.getSafeArrayForKey(pointsDict, "refillLabel");
            for (Object refillLabel : refillLabels) {
                updateRefillLabelForPoints((PapyrusLabel)refillLabel, points);
            }
        }

        //
        // store views
        //
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateExpiryLabels();
        }
    }

    /**
     * Refreshes every date label that shows the current time, then lets each nested store view do
     * the same.
     */
    public void updateDateLabels()
    {
        // One instant is taken for all labels, so labels refreshed together show the same time.
        // Labels that have a fixed date in mDatesDict ignore it.
        Date currentDate = new Date();
        for (PapyrusLabel dateLabel : mDateLabels) {
            updateDateLabel(dateLabel, currentDate);
        }

        //
        // store views
        //
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateDateLabels();
        }
    }

    /**
     * Refreshes the enabled and selected state of media buttons and the registered media labels,
     * then repeats the pass in each nested store view.
     */
    public void updateMediaViews()
    {
        // The registry keys are URL strings and are parsed back into a Uri for the delegate's play
        // and record checks.
        for (String urlString : mURLsDict.keySet()) {
            HashMap<String, Object> urlDict = BKHashMap.getDictionaryForKey(mURLsDict, urlString);
            Uri url = Uri.parse(urlString);
            ArrayList<Object> mediaButtons = BKHashMap.getSafeArrayForKey(urlDict, "mediaButton");
            for (Object mediaButton : mediaButtons) {
                updateMediaButtonForURL((PapyrusButton)mediaButton, url);
            }
            ArrayList<Object> mediaLabels = BKHashMap.getSafeArrayForKey(urlDict, "mediaLabel");
            for (Object mediaLabel : mediaLabels) {
                updateMediaLabelForURL((PapyrusLabel)mediaLabel, url);
            }
        }

        //
        // store views
        //
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateMediaViews();
        }
    }

    /**
     * Refreshes time labels and time progress views from the delegate's time sources, then repeats
     * the pass in each nested store view.
     */
    public void updateTimeViews()
    {
        // Each source is asked once for its expire time and duration. Labels show the expire time,
        // and progress views use both values.
        for (String timeSource : mTimesDict.keySet()) {
            HashMap<String, Object> timeDict = BKHashMap.getDictionaryForKey(mTimesDict, timeSource);
            double time = getExpireTimeForTimeSource(timeSource);
            double duration = getDurationForTimeSource(timeSource);
            ArrayList<Object> timeLabels = BKHashMap.getSafeArrayForKey(timeDict, "timeLabel");
            for (Object timeLabel : timeLabels) {
                updateTimeLabel((PapyrusLabel)timeLabel, time);
            }
            ArrayList<Object> timeProgressViews = BKHashMap.getSafeArrayForKey(timeDict, "timeProgressView");
            for (Object timeProgressView : timeProgressViews) {
                updateTimeProgressView((PapyrusProgressView)timeProgressView, time, duration);
            }
        }

        //
        // store views
        //
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateTimeViews();
        }
    }

    /**
     * Clears the registries and view lists in place without touching the views themselves. Views
     * that stay on screen after this are no longer refreshed. mExpiryLabelsHidden and the
     * download-tracking fields are not reset here.
     */
    public void resetSubviews()
    {
        //
        // dictionary of products, items, files
        //
        mProductsDict.clear();
        mItemsDict.clear();
        mFilesDict.clear();

        //
        // dictionary of memberships, points
        //
        mMembershipsDict.clear();
        mPointsDict.clear();

        //
        // dictionary of catalogs
        //
        mCatalogsDict.clear();

        //
        // dictionary of URL's
        //
        mURLsDict.clear();

        //
        // dictionary of times
        //
        mTimesDict.clear();

        //
        // dictionary of infos
        //
        mInfosDict.clear();

        //
        // array of date labels
        //
        mDateLabels.clear();

        //
        // dictionary of dates
        //
        mDatesDict.clear();

        //
        // store views inside
        //
        mStoreViews.clear();

        // panes views
        //
        mPanesViews.clear();

        // showcase views
        //
        mShowcaseViews.clear();

        //
        // arrays of buttons
        //
        mActionButtons.clear();

        //
        // default cover view
        //
        mDefaultCoverView = null;

        //
        // flags
        //
        mNeedsInquiringPoints = false;
    }

    /**
     * Refreshes only the nested store views, not this view's own registries.
     */
    public void updateSubviews()
    {
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateStatus();
        }
    }

    public void scheduleToReloadSubviews()
    {
        // Candidates are collected first and notified from a separate list, so a delegate that
        // changes mStoreViews during its callback does not disturb the iteration. Without a
        // delegate nothing is sent.
        ArrayList<StoreObjectView> lists = new ArrayList<StoreObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.reloadsWhenAppear()) {
                lists.add(storeView);
            }
        }
        if (null != mDelegate) {
            for (StoreObjectView storeView : lists) {
                mDelegate.storeViewDidScheduleToReloadView(this, storeView);
            }
        }
    }

    public void cancelReloadingSubviews()
    {
        // Mirrors scheduleToReloadSubviews. The same nested views that reload when they appear are
        // reported, this time as cancelled.
        ArrayList<StoreObjectView> lists = new ArrayList<StoreObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.reloadsWhenAppear()) {
                lists.add(storeView);
            }
        }
        if (null != mDelegate) {
            for (StoreObjectView storeView : lists) {
                mDelegate.storeViewDidCancelReloadingView(this, storeView);
            }
        }
    }

    public void setKeyboardRect(Rect frame)
    {
    }

    public void clearKeyboardRect()
    {
    }

    public boolean isLandscape()
    {
        // Without a delegate, portrait is assumed.
        if (null != mDelegate) {
            return mDelegate.storeViewIsLandscape(this);
        }
        return false;
    }

    public String getContainingSubview()
    {
        if (null != mDelegate) {
            return mDelegate.getContainingSubViewForStoreView(this);
        }
        return null;
    }

    public StoreCatalogBaseView getContainingCatalogView()
    {
        if (null != mDelegate) {
            return mDelegate.getContainingCatalogViewForStoreView(this);
        }
        return null;
    }

    public StoreBaseView getTopmostContentView()
    {
        if (null != mDelegate) {
            return mDelegate.getTopmostContentViewForStoreView(this);
        }
        return null;
    }

    public StoreBaseView getTopmostStoreView()
    {
        if (null != mDelegate) {
            return mDelegate.getTopmostStoreViewForStoreView(this);
        }
        return null;
    }

    public void setOwner(StoreObjectView owner)
    {
        // Only the owner's resource loader is kept. getOwner in this class still returns null, so
        // the owner bridge is not exposed to scripts unless a subclass overrides getOwner.
        mResourceLoader = owner.getResourceLoader();
    }

    public StoreObjectView getOwner()
    {
        return null;
    }

    public void setLayout(String layout)
    {
        mLayout = layout;
    }

    public String getLayout()
    {
        return mLayout;
    }

    public BKViewController getRootViewController()
    {
        // Without a delegate, the global root view controller is used.
        if (null != mDelegate) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return BKViewController.getRootViewController();
    }

    public PapyrusResourceLoader getResourceLoader()
    {
        // Without its own loader, the view borrows the topmost content view's loader. The identity
        // check keeps the topmost view from asking itself, and that view then uses its catalog's
        // loader, so mCatalog must be set.
        if (null == mResourceLoader) {
            StoreBaseView topmostView = getTopmostContentView();
            if (null != topmostView && this != topmostView) {
                return topmostView.getResourceLoader();
            }
            return mCatalog.getResourceLoader();
        }
        return mResourceLoader;
    }

    public BKScriptContext getScriptContext()
    {
        // Creation is guarded by this view's monitor, so two threads cannot both load a context.
        // When loadScriptContext yields null, each later call tries again.
        synchronized (this) {
            if (null == mScriptContext) {
                mScriptContext = loadScriptContext();
            }
        }
        return mScriptContext;
    }

    public HashMap<String, String> getTemplateVariables()
    {
        // The maps are merged in order, and a later entry replaces an earlier one with the same
        // key. The order is the app identifiers, the delegate's variables, the display unit's
        // string data, the user session and finally the current date. For example, a data key
        // named YEAR is replaced by the current year.
        HashMap<String, String> templateVariables = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        // APPID prefers this view's app identifier and falls back to the host app. HOST_APPID
        // always names the host app.
        templateVariables.put("APPID", null != getAppID() ? getAppID() : appInfo.getAppID());
        templateVariables.put("HOST_APPID", appInfo.getAppID());
        // mCatalog is dereferenced here, so setDisplayUnit must have been given a catalog before
        // template variables are built.
        if (null != mCatalog.getAppID()) {
            templateVariables.put("CATALOG_APPID", mCatalog.getAppID());
        }

        if (null != mDelegate) {
            templateVariables.putAll(mDelegate.getTemplateVariablesForStoreView(this));
        }

        if (null != mDisplayUnit) {
            templateVariables.putAll(getTemplateVariablesForDisplayUnit(mDisplayUnit));
        }

        // when user logged in
        if (getMainCloud().isLoggedIn()) {
            templateVariables.putAll(getTemplateVariablesForUserSession());
        }

        // for current date
        templateVariables.putAll(getTemplateVariablesForCurrentDate());

        return templateVariables;
    }

    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> variables = new HashMap<String, String>();

        // Only String values of the data dictionary are copied. Numbers, lists and nested maps are
        // skipped.
        if (null != displayUnit.getDataDict()) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                if (value instanceof String) {
                    variables.put(key, (String)value);
                }
            }
        }
        // Written after the data values, so DISPLAY_UNIT always names the unit, even if the data
        // dictionary has a key of that name.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    /**
     * Called only while the cloud reports a login. The session is used without a null check, and
     * the name and email are added only when they are known.
     */
    public HashMap<String, String> getTemplateVariablesForUserSession()
    {
        HashMap<String, String> variables = new HashMap<String, String>();

        CloudSession session = getMainCloud().getSession();
        UserInfo userInfo = getMainCloud().getUserInfo();

        variables.put("USER.CHANNEL", session.getChannel());
        variables.put("USER.ID", session.getUserID());
        if (null != session.getExternalID()) {
            variables.put("USER.EXTERNAL_ID", session.getExternalID());
        }

        if (null != userInfo && null != userInfo.getName()) {
            variables.put("USER.NAME", userInfo.getName());
        }
        if (null != userInfo && null != userInfo.getEmail()) {
            variables.put("USER.EMAIL", userInfo.getEmail());
        }

        return variables;
    }

    public HashMap<String, String> getTemplateVariablesForCurrentDate()
    {
        HashMap<String, String> variables = new HashMap<String, String>();
        // The calendar is read in the default time zone and locale at call time, so every call
        // gives a fresh snapshot.
        Calendar calendar = Calendar.getInstance();

        final String weekdays[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        variables.put("YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, hence the +1: March gives 3.
        variables.put("MONTH", String.valueOf(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.HOUR is the hour on a 12-hour clock, from 0 to 11, so 15:05 gives HOUR 3 and
        // 12:30 gives HOUR 0.
        variables.put("HOUR", String.valueOf(calendar.get(Calendar.HOUR)));
        variables.put("MINUTE", String.valueOf(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND", String.valueOf(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array: Wednesday is 4, which gives WED.
        variables.put("WEEKDAY", weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        // Milliseconds since the epoch, read from a new Date. It can differ slightly from the
        // calendar fields above, which were read earlier.
        variables.put("TIMESTAMP", String.valueOf(new Date().getTime()));

        return variables;
    }

    /**
     * Builds the condition environment that the SBML view receives through
     * getEnvironmentForSbmlView and that scripts receive as $env.
     */
    public HashMap<String, String> getEnvironment()
    {
        // The entries are merged in order, and later ones replace earlier ones with the same key.
        // The delegate, the display unit, the memberships, the points and the date entries can
        // therefore override the base entries set first.
        HashMap<String, String> environment = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String appID = null != getAppID() ? getAppID() : appInfo.getAppID();
        // The language is the two-letter code of the default locale, as the trailing note shows,
        // with no region part.
        String language = Locale.getDefault().getLanguage();   // like 'ja'

        environment.put("OS", "Android");
        environment.put("LANGUAGE", language);
        environment.put("STORE", getMainStore().getDefaultStore());
        environment.put("APPID", appID);
        environment.put("HOST_APPID", appInfo.getAppID());
        // SANDBOX is present only in sandbox builds. Otherwise the key is absent rather than set
        // to "no".
        if (BaseKit.usesSandbox()) {
            environment.put("SANDBOX", "yes");
        }

        String orientation = isLandscape() ? "landscape" : "portrait";
        environment.put("ORIENTATION", orientation);

        String loggedIn = getMainCloud().isLoggedIn() ? "yes" : "no";
        environment.put("LOGGED_IN", loggedIn);

        // Only "verified" or "unknown", taken from the store's adult check. There is no negative
        // value.
        String adultStatus = getMainStore().isAdult() ? "verified" : "unknown";
        environment.put("ADULT_STATUS", adultStatus);

        // The network status is one of offline, cellular or wifi, computed by getNetworkStatus.
        String networkStatus = getNetworkStatus();
        environment.put("NETWORK_STATUS", networkStatus);

        // With no layout set, neither LAYOUT nor SHOWCASE_MODE appears in the environment.
        if (null != mLayout) {
            environment.put("LAYOUT", mLayout);  // alias for SHOWCASE_MODE
            environment.put("SHOWCASE_MODE", mLayout);
        }

        // Like the template variables, this dereferences mCatalog, which must be set.
        if (null != mCatalog.getAppID()) {
            environment.put("CATALOG_APPID", mCatalog.getAppID());
        }

        // The delegate's entries can replace any of the base entries above.
        if (null != mDelegate) {
            environment.putAll(mDelegate.getEnvironmentForStoreView(this));
        }

        if (null != mDisplayUnit) {
            environment.putAll(getEnvironmentForDisplayUnit(mDisplayUnit));
        }

        // when user subscribed memberships
        if (getMainStore().hasMemberships()) {
            environment.putAll(getEnvironmentForMemberships());
        }

        // when user charged points
        if (getMainStore().hasPoints()) {
            environment.putAll(getEnvironmentForPoints());
        }

        // for current date
        environment.putAll(getEnvironmentsForCurrentDate());

        return environment;
    }

    /**
     * Flags derived from one display unit's data dictionary. The unit identifier is always
     * included.
     */
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        // DISPLAY_UNIT is included here as well, so the entry survives when this map is merged
        // over others.
        environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        // The date fields are read as yyyy-MM-dd. They become yes flags only when the catalog
        // counts the date as new, and a missing field adds nothing.
        if (null != BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at")) {
            String publishedAt = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.published-at");  // "yyyy-MM-dd"
            Date date = getDateFromString(publishedAt, "yyyy-MM-dd", null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("SERIES.NEWLY_PUBLISHED", "yes");
            }
        }

        if (null != BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at")) {
            String updatedAt = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series.updated-at");  // "yyyy-MM-dd"
            Date date = getDateFromString(updatedAt, "yyyy-MM-dd", null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("SERIES.NEWLY_UPDATED", "yes");
            }
        }

        if (null != BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at")) {
            String publishedAt = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.published-at");  // "yyyy-MM-dd"
            Date date = getDateFromString(publishedAt, "yyyy-MM-dd", null);
            if (mCatalog.isNewlyDate(date)) {
                environment.put("ITEM.NEWLY_PUBLISHED", "yes");
            }
        }

        // When item.valid is set and item.id is present, the item identifier itself becomes a key
        // with the value "valid", the same shape that membership and points entries use.
        if (BKHashMap.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.id");
            if (null != identifier) {
                environment.put(identifier, "valid");
            }
        }

        return environment;
    }

    /**
     * Builds entries only for subscriptions the store knows about; memberships without
     * subscription info add no key.
     */
    public HashMap<String, String> getEnvironmentForMemberships()
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        // Each subscription SKU becomes a key of its own, mapped to "valid" or "invalid", so page
        // conditions can test a SKU directly.
        for (String sku : getMainStore().getSubscriptionList().keySet()) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo)getMainStore().getSubscriptionList().get(sku);
            environment.put(sku, subscriptionInfo.isValid() ? "valid" : "invalid");
        }

        return environment;
    }

    /**
     * Builds entries only for points pools the store has information about.
     */
    public HashMap<String, String> getEnvironmentForPoints()
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        // Each points SKU becomes a key of its own, mapped to "activated" or "inactivated".
        for (String sku : getMainStore().getPointsList().keySet()) {
            PointsInfo pointsInfo = (PointsInfo)getMainStore().getPointsList().get(sku);
            environment.put(sku, pointsInfo.isActivated() ? "activated" : "inactivated");
        }

        return environment;
    }

    /**
     * Environment counterpart of getTemplateVariablesForCurrentDate.
     */
    public HashMap<String, String> getEnvironmentsForCurrentDate()
    {
        // The same fields and calendar rules as getTemplateVariablesForCurrentDate, including the
        // 12-hour HOUR value and the 1-based MONTH, built as a separate map for the environment.
        HashMap<String, String> environment = new HashMap<String, String>();
        Calendar calendar = Calendar.getInstance();

        final String weekdays[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        environment.put("YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
        environment.put("MONTH", String.valueOf(calendar.get(Calendar.MONTH) + 1));
        environment.put("DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        environment.put("HOUR", String.valueOf(calendar.get(Calendar.HOUR)));
        environment.put("MINUTE", String.valueOf(calendar.get(Calendar.MINUTE)));
        environment.put("SECOND", String.valueOf(calendar.get(Calendar.SECOND)));
        environment.put("WEEKDAY", weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        environment.put("TIMESTAMP", String.valueOf(new Date().getTime()));

        return environment;
    }

    /**
     * The base class exposes no object list and returns null, not an empty list.
     */
    public ArrayList<PapyrusObject> getObjects()
    {
        return null;
    }

    /**
     * Returns the first nested store view that reports itself equal to the given one, or null.
     */
    public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView)
    {
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.isEqualToObjectView(objectView)) {
                return storeView;
            }
        }
        return null;
    }

    public boolean needsInquiringPoints()
    {
        // True when this view has product points labels or when any nested store view needs
        // points. The nested views are asked only when the view's own flag is false.
        if (!mNeedsInquiringPoints) {
            for (StoreObjectView storeView : mStoreViews) {
                if (storeView.needsInquiringPoints()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the flag and re-runs the expiry refresh at once. The flag is applied last in each
     * expiry updater, so it takes effect immediately, in nested store views as well.
     */
    public void setExpiryLabelsHidden(boolean hidden)
    {
        mExpiryLabelsHidden = hidden;

        // reset labels by hidden
        updateExpiryLabels();
    }

    public void sortShowcaseViews()
    {
        // sorting
        ArrayList<ShowcaseObjectView> showcaseViews = getShowcaseViewsSortable();
        // Only showcases that declare themselves sortable are sorted. A missing sort key falls
        // back to "id", and each showcase supplies its own order.
        for (ShowcaseObjectView showcaseView : showcaseViews) {
            String sortKey = null != showcaseView.getSortKey() ? showcaseView.getSortKey() : "id";
            StoreCatalog.ShowcaseSortOrder sortOrder = showcaseView.getSortOrder();
            showcaseView.sortBySortKey(sortKey, sortOrder);
        }
    }

    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        HashMap<String, Object> formData;
        // Returns the form data from the first nested store view that has data for this
        // identifier, or null when none does.
        for (StoreObjectView storeView : mStoreViews) {
            formData = storeView.getFormDataForIdentifier(identifier);
            if (null != formData) {
                return formData;
            }
        }
        return null;
    }

    public boolean validateFormDataForIdentifier(String identifier)
    {
        // Every nested store view must accept the form. With no nested views the answer is true,
        // so a script with a form still runs.
        for (StoreObjectView storeView : mStoreViews) {
            if (!storeView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first search: each nested store view searches its own contents before it is itself
     * compared by identifier. The first match wins, so an inner view hides an outer view with the
     * same identifier.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        // delegates to sub store views
        for (StoreObjectView storeView : mStoreViews) {
            PapyrusObjectView objectView = storeView.getObjectViewForIdentifier(identifier);
            if (null != objectView) {
                return objectView;
            }
            if (storeView.getIdentifier().equals(identifier)) {
                return storeView;
            }
        }
        return null;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        // Collects matches from every nested store view in creation order. The result is never
        // null, only possibly empty.
        ArrayList<PapyrusObjectView> results = new ArrayList<PapyrusObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            results.addAll(storeView.getObjectViewsForGroup(group));
        }
        return results;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        // Like getObjectViewsForGroup, but it matches views by their owner property.
        ArrayList<PapyrusObjectView> results = new ArrayList<PapyrusObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            results.addAll(storeView.getObjectViewsForOwner(owner));
        }
        return results;
    }

    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
        // Nested store views are searched first. This view matches only when its display unit's
        // identifier equals the request.
        for (StoreObjectView storeView : mStoreViews) {
            StoreBaseView view = storeView.getStoreViewForIdentifier(identifier);
            if (null != view) {
                return view;
            }
        }

        if (null != mDisplayUnit && mDisplayUnit.getIdentifier().equals(identifier)) {
            return this;
        }

        return null;
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        // Returns the store view that directly contains a nested view equal to the given one.
        // Deeper hosts found inside nested views come first, and this view is returned when one of
        // its direct nested views matches.
        for (StoreObjectView storeView : mStoreViews) {
            StoreBaseView hostView = storeView.getHostViewForObjectView(objectView);
            if (hostView != null)
                return hostView;
            if (storeView.isEqualToObjectView(objectView))
                return this;
        }
        return null;
    }

    public ShowcaseObjectView getShowcaseView()
    {
        // The first showcase in creation order, or null when the page has none.
        return (mShowcaseViews.size() > 0) ? mShowcaseViews.get(0) : null;
    }

    public ArrayList<ShowcaseObjectView> getShowcaseViewsSortable()
    {
        ArrayList<ShowcaseObjectView> views = new ArrayList<>();
        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            if (showcaseView.isSortable())
                views.add(showcaseView);
        }
        return views;
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalog)
    {
        // Looks in this view's catalog first, then in the named subcatalog. As a last resort it
        // builds a placeholder category whose data holds only the identifier and has-own-sbml set
        // to yes. The placeholder is owned by the subcatalog when one was named, otherwise by the
        // catalog.
        DisplayUnit category = getCatalog().getCategoryForIdentifier(identifier);
        String owner = getCatalog().getIdentifier();
        if (category == null) {
            if (subcatalog != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                owner = subcatalog;
            }
        }
        if (category == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(identifier, "category", owner, dataDict);
        }
        return category;
    }

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog catalog, final RunBlock handler)
    {
        // Marks an extension in progress and clears any earlier cancellation. One of three paths
        // follows: a downloadable unit with a data-url fetches and merges JSON on a background
        // thread; a downloadable unit without one asks the main store for the full unit and merges
        // it; any other unit goes straight to the store's extension.
        mExtendingDisplayUnit = true;
        mCancelExtending = false;

        if (displayUnit.dataDownloadable()) {
            final Uri dataURL = BKHashMap.getURLForKey(displayUnit.getDataDict(), "data-url");
            if (dataURL != null) {
                BaseKit.performBlockInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // 1. download and parse display-unit
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> dataDict = (HashMap<String, Object>)BKJsonParser.parseContentsOfURL(dataURL);
                        // A null parse result leaves the data dictionary unchanged, and the
                        // extension proceeds anyway.
                        if (dataDict != null)
                            displayUnit.appendDataDict(dataDict);
                        // 2. extend
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // The unit is marked extended even after cancellation, so it is
                                // not extended again. Only the handlers are skipped, and in that
                                // case mExtendingDisplayUnit stays true.
                                displayUnit.setExtended(true);
                                if (!mCancelExtending)
                                    didFinishExtendJobs(handler);
                            }
                        });
                    }
                });
            } else {
                // The store's copy of the unit, when there is one, is merged into this unit before
                // the extension, so the extension sees the fuller data.
                getMainStore().queryDisplayUnitForIdentifierOfCatalog(displayUnit.getIdentifier(), catalog, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        DisplayUnit auxiliary = (DisplayUnit)param;
                        if (auxiliary != null)
                            displayUnit.updateDisplayUnit(auxiliary);
                        getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                displayUnit.setExtended(true);
                                if (!mCancelExtending)
                                    didFinishExtendJobs(handler);
                            }
                        });
                    }
                });
            }
        } else {
            // Units without downloadable data go straight to the store's extension and share the
            // same completion.
            getMainStore().extendDisplayUnit(displayUnit, catalog, new RunBlock() {
                @Override
                public void run(Object param) {
                    displayUnit.setExtended(true);
                    if (!mCancelExtending)
                        didFinishExtendJobs(handler);
                }
            });
        }
    }


    public void schedulePostExtendHandler(RunBlock handler)
    {
        // While an extension is running, the handler waits in the single slot and replaces any
        // handler already waiting. Otherwise it runs at once on the calling thread with a null
        // argument.
        if (mExtendingDisplayUnit) {
            mPostExtendHandler = handler;
        } else {
            handler.run(null);
        }
    }

    protected void didFinishExtendJobs(RunBlock handler)
    {
        // The caller's handler runs before the scheduled post handler. A cell's handler therefore
        // sets its display unit before a deferred didAppear runs.
        handler.run(null);

        // The flag is cleared only after both handlers, so a schedule made from inside the
        // caller's handler still waits in the slot and is run here.
        if (mPostExtendHandler != null)
            mPostExtendHandler.run(null);
        mPostExtendHandler = null;
        mExtendingDisplayUnit = false;
    }


    public void updateIconViewWithAppIdentifier(final PapyrusObjectView iconView, final String identifier) {
        // A cache hit applies the image synchronously. A miss queues the load on the view's own
        // operation queue.
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage iconImage = imageCache.getImageForKey(identifier);
        if (iconImage == null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    getMainStore().loadAppIconForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            PapyrusImage iconImage = (PapyrusImage)param;
                            // The result is applied only while the view still exists, but it is
                            // cached under the app identifier regardless, so the next view for
                            // that app gets it straight from the cache.
                            if (!iconView.destroyed())
                                didLoadIconImage(iconImage, iconView);
                            imageCache.setImageForKey(identifier, iconImage);
                        }
                    });
                }
            };
            iconView.addOperation(operation);
        } else {
            didLoadIconImage(iconImage, iconView);
        }
    }

    public void didLoadIconImage(PapyrusImage iconImage, PapyrusObjectView iconView)
    {
        try {
            // Reflection lets any object view type take the image. A public
            // didLoadImage(PapyrusImage) is preferred; if it is missing, or it throws, a public
            // setImage(PapyrusImage) is tried, and a failure there is ignored.
            Method method = iconView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(iconView, iconImage);
        } catch (Exception e) {
            try {
                Method method = iconView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(iconView, iconImage);
            } catch (Exception ex) {
                // nothing
            }
        }
    }

    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        // Covers share the process-wide image cache with app icons, keyed by the identifier alone.
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusImage coverImage = imageCache.getImageForKey(identifier);
        if (coverImage == null) {
            // With uses-own-cover, the queued operation builds a PapyrusBook for the identifier,
            // reads its embedded cover, then moves to the main thread to apply it. Only a non-null
            // cover is cached.
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final PapyrusImage coverImage = book.getCoverImage();
                        if (coverImage != null) {
                            // Only the view update is posted to the main thread; the cache write
                            // below runs on the operation's thread.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!coverView.destroyed())
                                        didLoadCoverImage(coverImage, coverView);
                                }
                            });
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                };
                coverView.addOperation(operation);
            } else {
                // ignore-adult is read once here and passed to the store's cover loader.
                final boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                PapyrusImage coverImage = (PapyrusImage)param;
                                if (!coverView.destroyed())
                                    didLoadCoverImage(coverImage, coverView);
                                imageCache.setImageForKey(identifier, coverImage);
                            }
                        });
                    }
                };
                coverView.addOperation(operation);
            }
        } else {
            didLoadCoverImage(coverImage, coverView);
        }
    }

    /**
     * Uses the same reflective dispatch as didLoadIconImage: didLoadImage first, then setImage,
     * with failures ignored.
     */
    public void didLoadCoverImage(PapyrusImage coverImage, PapyrusObjectView coverView)
    {
        try {
            Method method = coverView.getClass().getMethod("didLoadImage", PapyrusImage.class);
            if (method != null)
                method.invoke(coverView, coverImage);
        } catch (Exception e) {
            try {
                Method method = coverView.getClass().getMethod("setImage", PapyrusImage.class);
                if (method != null)
                    method.invoke(coverView, coverImage);
            } catch (Exception ex) {
                // nothing
            }
        }
    }

    public void setDefaultCoverView(View coverView)
    {
        mDefaultCoverView = coverView;
    }

    /**
     * When no cover view has been registered, a placeholder is created on first request and added
     * as a child of this view.
     */
    public View getDefaultCoverView()
    {
        if (mDefaultCoverView == null)
            mDefaultCoverView = getPseudoCoverView();
        return mDefaultCoverView;
    }

    /**
     * The setter and getter pairs below store views in the registries under a fixed role key, and
     * return the list for that key. A getter returns null when the identifier or role has nothing.
     * A view registered twice is kept twice and refreshed twice.
     */
    public void setExpiredViewForProductIdentifier(PapyrusObjectView expiredView, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiredView, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView expiredView, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredView, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView readingDoneView, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingDoneView, "readingDoneView", identifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneView", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton purchaseButton, String identifier)
    {
        setObjectForKeyWithProductIdentifier(purchaseButton, "purchaseButton", identifier);
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseButton", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton previewButton, String identifier)
    {
        setObjectForKeyWithProductIdentifier(previewButton, "previewButton", identifier);
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("previewButton", identifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton openButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(openButton, "openButton", identifier);
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("openButton", identifier);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton updateButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(updateButton, "updateButton", identifier);
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("updateButton", identifier);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton downloadButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(downloadButton, "downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    /**
     * File views are keyed by base path plus filename, so the same filename under two base paths
     * keeps separate entries.
     */
    public void setDownloadButtonForFilename(PapyrusButton downloadButton, String filename, String basePath)
    {
        setObjectForKeyWithFilename(downloadButton, "downloadButton", filename, basePath);
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String filename, String basePath)
    {
        return getObjectForKeyWithFilename("downloadButton", filename, basePath);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton readingProgressButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingProgressButton, "readingProgressButton", identifier);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton readingDoneButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingDoneButton, "readingDoneButton", identifier);
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", identifier);
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton pointsButton, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(pointsButton, "pointsButton", identifier);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton wishlistButton, String identifier)
    {
        setObjectForKeyWithItemIdentifier(wishlistButton, "wishlistButton", identifier);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("wishlistButton", identifier);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel priceLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(priceLabel, "priceLabel", identifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("priceLabel", identifier);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel downloadLabel, String identifier)
    {
        setObjectForKeyWithItemIdentifier(downloadLabel, "downloadLabel", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel downloadLabel, String filename, String basePath)
    {
        setObjectForKeyWithFilename(downloadLabel, "downloadLabel", filename, basePath);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String filename, String basePath)
    {
        return getObjectForKeyWithFilename("downloadLabel", filename, basePath);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel purchaseDateLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(purchaseDateLabel, "purchaseDateLabel", identifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiredDateLabel, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel expiryLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(expiryLabel, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel readingProgressLabel, String identifier)
    {
        setObjectForKeyWithItemIdentifier(readingProgressLabel, "readingProgressLabel", identifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String identifier)
    {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", identifier);
    }

    public void setPointsLabelForPointsIdentifier(PapyrusLabel pointsLabel, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(pointsLabel, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel refillLabel, String identifier)
    {
        setObjectForKeyWithPointsIdentifier(refillLabel, "refillLabel", identifier);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String identifier)
    {
        return getObjectForKeyWithPointsIdentifier("refillLabel", identifier);
    }

    public void setPointsLabelForProductIdentifier(PapyrusLabel pointsLabel, String identifier)
    {
        setObjectForKeyWithProductIdentifier(pointsLabel, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String identifier)
    {
        return getObjectForKeyWithProductIdentifier("pointsLabel", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton subscribeButton, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(subscribeButton, "subscribeButton", identifier);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel subscribeDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(subscribeDateLabel, "subscribeDateLabel", identifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", identifier);
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredDateLabel, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel expiryLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiryLabel, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    /**
     * Membership number labels are stored under the "membershipNumberLabel" role, whatever the
     * parameter is called.
     */
    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel expiredDateLabel, String identifier)
    {
        setObjectForKeyWithMembershipIdentifier(expiredDateLabel, "membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier)
    {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    /**
     * Media registries are keyed by the URL's string form, so two Uri objects with the same string
     * share one entry.
     */
    public void setMediaButtonForURL(PapyrusButton mediaButton, Uri url)
    {
        setObjectForKeyWithURL(mediaButton, "mediaButton", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public void setMediaLabelForURL(PapyrusLabel mediaLabel, Uri url)
    {
        setObjectForKeyWithURL(mediaLabel, "mediaLabel", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView mediaProgressView, Uri url)
    {
        setObjectForKeyWithURL(mediaProgressView, "mediaProgressView", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public void setMediaSliderForURL(PapyrusLabel mediaLabel, Uri url)
    {
        setObjectForKeyWithURL(mediaLabel, "mediaSlider", url);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url)
    {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView noticeMark, String identifier)
    {
        setObjectForKeyWithCatalogIdentifier(noticeMark, "noticeMark", identifier);
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier)
    {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    /**
     * Info labels live in their own single-level map from type to labels. getInfoLabelsForType
     * returns null for an unknown type.
     */
    public void setInfoLabelForType(PapyrusLabel infoLabel, String type)
    {
        ArrayList<PapyrusLabel> infoLabels = mInfosDict.get(type);
        if (infoLabels == null) {
            infoLabels = new ArrayList<>();
            mInfosDict.put(type, infoLabels);
        }
        infoLabels.add(infoLabel);
    }

    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type)
    {
        return mInfosDict.get(type);
    }

    /**
     * Appends without checking, so a label added twice is refreshed twice.
     */
    public void setDateLabel(PapyrusLabel dateLabel) {
        mDateLabels.add(dateLabel);
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }


    /**
     * Time labels and time progress views share one registry per source, each under its own role
     * key.
     */
    public void setTimeLabelForSource(PapyrusLabel timeLabel, String source) {
        setObjectForKeyWithTimeSource(timeLabel, "timeLabel", source);
    }

    public ArrayList<Object> getTimeLabelsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeLabel", source);
    }


    public void setTimeProgressViewForSource(PapyrusProgressView timeProgressView, String source) {
        setObjectForKeyWithTimeSource(timeProgressView, "timeProgressView", source);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String source) {
        return getObjectForKeyWithTimeSource("timeProgressView", source);
    }


    /**
     * Builds the store's own view classes for showcase, ad, image, web and chart objects. It picks
     * a registered subclass by the object's type property and falls back to a default class; every
     * other object type goes to the SBML view's stock factory.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper){
        PapyrusObjectView view = null;

        // Each view built here gets this view as owner and the SBML view as delegate before
        // setObject, so it can reach the store while configuring itself.
        if (object.getType().equals("showcase")) {
            String type = object.valueForProperty("type");
            String subtype = object.valueForProperty("subtype");

            // A non-empty subtype is joined to the type with a dot. For example, type list and
            // subtype wide look up the class registered for list.wide.
            if (subtype.length() > 0)
                type = String.format("%s.%s", type, subtype);

            Class objectClass = ShowcaseObjectView.getObjectClassForType(type);
            if (objectClass == null)
                objectClass = ShowcaseObjectView.class;

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            ShowcaseObjectView showcaseView = (ShowcaseObjectView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            showcaseView.setOwner(this);
            showcaseView.setDelegate(sbmlView);
            showcaseView.setObject(object, helper);
            view = showcaseView;

        } else if (object.getType().equals("ad")) {
            // Ad views follow the same pattern as showcases, without the subtype step.
            String type = object.valueForProperty("type");
            Class objectClass = StoreAdView.getObjectClassForType(type);

            if (objectClass == null)
                objectClass = StoreAdView.class;  // Fallback to default.

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            StoreAdView adView = (StoreAdView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            adView.setOwner(this);
            adView.setDelegate(sbmlView);
            adView.setObject(object, helper);
            view = adView;
        } else if (object.getType().equals("image")) {
            String type = object.valueForProperty("type");
            // Unregistered image types become StoreImageView rather than the plain
            // PapyrusImageView, and web and chart objects fall back to their store subclasses the
            // same way.
            Class objectClass = PapyrusImageView.getObjectClassForType(type);

            if (objectClass == null)
                objectClass = StoreImageView.class;  // Fallback to default.

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusImageView imageView = (PapyrusImageView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            imageView.setOwner(this);
            imageView.setDelegate(sbmlView);
            imageView.setObject(object, helper);
            view = imageView;
        } else if (object.getType().equals("web")) {
            String type = object.valueForProperty("type");
            Class objectClass = PapyrusWebView.getObjectClassForType(type);

            if (objectClass == null)
                objectClass = StoreWebView.class;  // Fallback to default.

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusWebView webView = (PapyrusWebView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            webView.setOwner(this);
            webView.setDelegate(sbmlView);
            webView.setObject(object, helper);
            view = webView;
        } else if (object.getType().equals("chart")) {
            String type = object.valueForProperty("type");
            Class objectClass = PapyrusChartView.getObjectClassForType(type);

            if (objectClass == null)
                objectClass = StoreChartView.class;  // Fallback to default.

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            PapyrusChartView chartView = (PapyrusChartView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            chartView.setOwner(this);
            chartView.setDelegate(sbmlView);
            chartView.setObject(object, helper);
            view = chartView;
        } else {
            // The SBML view's factory receives this view as well, so its stock views are owned by
            // the store view too.
            view = sbmlView.createViewForStockObject(object, this, helper);
        }

        return view;
    }


    public void performScriptForAction(final String script, final String action, final HashMap<String, Object> params) {
        // After didDisappear, the existing context is used as it is, possibly null, rather than
        // loading a new one. Otherwise the context is created on demand.
        final BKScriptContext context = mDisappeared ? mScriptContext : getScriptContext();
        if (context != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    // The script name is looked up as a global of the context when the operation
                    // runs, not when it is queued. A missing function is skipped without error.
                    JSValue function = context.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null)
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action, params}));
                        else
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action}));
                    }
                }
            };

            // Queued on the context's own operation queue, so the function runs after anything the
            // context already has queued.
            context.addOperation(operation);
        }
    }


    /**
     * Like performScriptForAction, but the first argument is the display unit's data dictionary
     * rather than an action name.
     */
    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String, Object> params) {
        final BKScriptContext context = mDisappeared ? mScriptContext : getScriptContext();
        if (context != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    JSValue function = context.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null)
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict(), params}));
                        else
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{displayUnit.getDataDict()}));
                    }
                }
            };

            context.addOperation(operation);
        }
    }

    /**
     * Calls the named global with params as its only argument, or with no arguments when params is
     * null.
     */
    public void performScript(final String script, final HashMap<String, Object> params) {
        final BKScriptContext context = mDisappeared ? mScriptContext : getScriptContext();
        if (context != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    JSValue function = context.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null)
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{params}));
                        else
                            context.callWithArguments(function, null);
                    }
                }
            };

            context.addOperation(operation);
        }
    }

    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher){
        // Nothing fires without an action property.
        final String action = params.valueForProperty("action");
        if (action != null) {
            // The action fires after a 10 ms delay, not inside the press handler. close-popup then
            // asks the delegate to dismiss the popup.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, dispatcher, params);
                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                }
            });
        }
    }


    public void performScriptForParams(final PapyrusActionParams params){
        final String script = params.valueForProperty("script");
        // The action defaults to "noop". When the action is "script", this method leaves the named
        // script alone; with any other action the script runs.
        final String action = params.valueForProperty("action", "noop");
        if (script != null && !action.equals("script")) {
            String formIdentifier = params.valueForProperty("form");
            // When the params name a form, every nested store view must validate it first. The
            // first non-null form data then becomes the script's argument.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };

                // Queued through the delegate's operation queue. performScript then queues again
                // on the script context, so the script runs two hops later and is dropped when no
                // delegate is set.
                addOperation(operation);
            }
        }
    }

    public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher){
        final String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            // post-params become the parameters of the post action, while close-popup is read from
            // the original parameters rather than from post-params.
            final HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, postParams);
                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                }
            });
        }
    }

    /**
     * Same rules as performScriptForParams, with post-script, post-action and post-form in place
     * of script, action and form.
     */
    public void performPostScriptForParams(final PapyrusActionParams params){
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        if (postScript != null && !postAction.equals("script")) {
            String postForm = params.valueForProperty("post-form");
            if (postForm == null || validateFormDataForIdentifier(postForm)) {
                final HashMap<String, Object> formData = (postForm != null) ? getFormDataForIdentifier(postForm) : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(postScript, formData);
                    }
                };

                addOperation(operation);
            }
        }
    }

    public void sendAnalyticsEventForParams(PapyrusActionParams params){
        HashMap<String, Object> analyticsEvent = params.paramsForProperty("analytics-event");
        // Sent only when analytics-event has entries. Category, action, label and value are read
        // from it, and each may be null.
        if (analyticsEvent.size() > 0) {
            getMainAnalytics().sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value")
            );
        }
    }


    /**
     * The four purchase checks below ask the delegate when one is set, which lets the host apply
     * its own ownership rules, and ask the main store otherwise.
     */
    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        return (mDelegate != null) ? mDelegate.storeViewGetPurchasedProductContainsItem(this, item) : getMainStore().getPurchasedProductContainsItem(item);
    }

    public boolean containsItemsForProductInPurchasedProducts(StoreProduct product, boolean allowsExpiry) {
        return (mDelegate != null) ? mDelegate.storeViewContainsItemsForProductInPurchasedProducts(this, product, allowsExpiry) : getMainStore().containsItemsForProductInPurchasedProducts(product, allowsExpiry);
    }

    public boolean containsItemInPurchasedProducts(StoreItem item, boolean allowsExpiry) {
        return (mDelegate != null) ? mDelegate.storeViewContainsItemInPurchasedProducts(this, item, allowsExpiry) : getMainStore().containsItemInPurchasedProducts(item, allowsExpiry);
    }

    public boolean isProductPurchased(StoreProduct product) {
        return (mDelegate != null) ? mDelegate.storeViewIsProductPurchased(this, product) : getMainStore().isProductPurchased(product);
    }

    /**
     * These requests go to the delegate and are dropped silently when none is set.
     */
    public void updateCatalogView() {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToUpdateCatalogView(this);
    }

    public void dismissPopupView() {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToDismissPopupView(this);
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToFreezeWithMessage(this, message);
    }

    public void unfreeze() {
        if (mDelegate != null)
            mDelegate.storeViewDidRequestToRequestToUnfreeze(this);
    }

    /**
     * Without a delegate the operation never runs, so scripts queued through this method are lost.
     */
    public void addOperation(Runnable operation) {
        if (mDelegate != null)
            mDelegate.storeViewAddOperation(this, operation);
    }


    /*** general stuff ***/

    public void unloadOffscreenViews() {
        // Lets panes and showcases free content that is off screen. Only the direct nested panes
        // and showcases of this view are asked.
        for (PanesObjectView panesView : mPanesViews) {
            panesView.unloadOffscreenPanes();
        }

        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            showcaseView.unloadOffscreenCells();
        }
    }

    /**
     * Profiling only: mStatsProfile exists only when BaseKit.usesProfile() is true.
     */
    protected void startProfile() {
        mStatsProfile.reset();
    }

    /**
     * Shows the profile statistics followed by the title in parentheses, such as the display
     * unit's identifier, then resizes the label and positions it.
     */
    protected void finishProfile() {
        mStatsLabel.setText(String.format("%s (%s)", mStatsProfile.getStats(), getTitleForStats()));
        mStatsLabel.sizeToFit();
        layoutStatsLabel();
    }

    protected void layoutStatsLabel() {
        // The corner comes from the gravity: right and bottom align the label to the far edges,
        // left and top to zero, and a center flag overrides its axis. For example, in a 400-wide
        // view with a 100-wide label, right gravity gives x 300 and horizontal centering gives x
        // 150.
        float x = BKGeometry.BKGravity.isRight(mStatsGravity) ? getBounds().width - mStatsLabel.getBounds().width : 0;
        float y = BKGeometry.BKGravity.isBottom(mStatsGravity) ? getBounds().height - mStatsLabel.getBounds().height : 0;
        float w = mStatsLabel.getBounds().width;
        float h = mStatsLabel.getBounds().height;

        if (BKGeometry.BKGravity.isHorzCenter(mStatsGravity))
            x = (getBounds().width - mStatsLabel.getBounds().width) / 2;

        if (BKGeometry.BKGravity.isVertCenter(mStatsGravity))
            y = (getBounds().height - mStatsLabel.getBounds().height) / 2;

        // The label keeps its fitted size; only its origin changes with the gravity.
        mStatsLabel.setFrame(new Rect(x, y, w, h));
        mStatsLabel.setHidden(false);
        bringChildToFront(mStatsLabel);
    }

    /**
     * Falls back to an empty title when no display unit is set.
     */
    protected String getTitleForStats() {
        return (mDisplayUnit != null) ? mDisplayUnit.getIdentifier() : "";
    }

    /**
     * The first nested store view that consumes the back press ends the search. Otherwise the
     * press is not handled here.
     */
    @Override
    public boolean handleBackPressed() {
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.handleBackPressed())
                return true;
        }

        return false;
    }

    private void setObjectForKeyWithProductIdentifier(Object object, String key, String productIdentifier) {
        // Each setter below creates the per-identifier map and the per-role list on first use,
        // then appends. Registration order is therefore kept and duplicates are allowed, and each
        // matching getter returns null rather than an empty list.
        HashMap<String, ArrayList<Object>> productDict = mProductsDict.get(productIdentifier);
        if (productDict == null) {
            productDict = new HashMap<>();
            mProductsDict.put(productIdentifier, productDict);
        }

        ArrayList<Object> objects = productDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            productDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithProductIdentifier(String key, String productIdentifier) {
        HashMap<String, ArrayList<Object>> productDict = mProductsDict.get(productIdentifier);
        return (productDict != null) ? productDict.get(key) : null;
    }

    private void setObjectForKeyWithItemIdentifier(Object object, String key, String itemIdentifier) {
        HashMap<String, ArrayList<Object>> itemDict = mItemsDict.get(itemIdentifier);
        if (itemDict == null) {
            itemDict = new HashMap<>();
            mItemsDict.put(itemIdentifier, itemDict);
        }

        ArrayList<Object> objects = itemDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            itemDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithItemIdentifier(String key, String itemIdentifier) {
        HashMap<String, ArrayList<Object>> itemDict = mItemsDict.get(itemIdentifier);
        return (itemDict != null) ? itemDict.get(key) : null;
    }

    private void setObjectForKeyWithFilename(Object object, String key, String filename, String basePath) {
        // For example, base path /books/data and filename a.pdf give the key /books/data:a.pdf,
        // which updateStatus splits back on the colon.
        String compositeKey = String.format("%s:%s", basePath, filename);
        HashMap<String, ArrayList<Object>> fileDict = mFilesDict.get(compositeKey);
        if (fileDict == null) {
            fileDict = new HashMap<>();
            mFilesDict.put(compositeKey, fileDict);
        }

        ArrayList<Object> objects = fileDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            fileDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithFilename(String key, String filename, String basePath) {
        String compositeKey = String.format("%s:%s", basePath, filename);
        HashMap<String, ArrayList<Object>> fileDict = mFilesDict.get(compositeKey);
        return (fileDict != null) ? fileDict.get(key) : null;
    }

    private void setObjectForKeyWithMembershipIdentifier(Object object, String key, String membershipIdentifier) {
        HashMap<String, ArrayList<Object>> membershipDict = mMembershipsDict.get(membershipIdentifier);
        if (membershipDict == null) {
            membershipDict = new HashMap<>();
            mMembershipsDict.put(membershipIdentifier, membershipDict);
        }

        ArrayList<Object> objects = membershipDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            membershipDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithMembershipIdentifier(String key, String membershipIdentifier) {
        HashMap<String, ArrayList<Object>> membershipDict = mMembershipsDict.get(membershipIdentifier);
        return (membershipDict != null) ? membershipDict.get(key): null;
    }

    private void setObjectForKeyWithPointsIdentifier(Object object, String key, String pointsIdentifier) {
        HashMap<String, ArrayList<Object>> pointsDict = mPointsDict.get(pointsIdentifier);
        if (pointsDict == null) {
            pointsDict = new HashMap<>();
            mPointsDict.put(pointsIdentifier, pointsDict);
        }

        ArrayList<Object> objects = pointsDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            pointsDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithPointsIdentifier(String key, String pointsIdentifier) {
        HashMap<String, ArrayList<Object>> pointsDict = mPointsDict.get(pointsIdentifier);
        return (pointsDict != null) ? pointsDict.get(key): null;
    }

    private void setObjectForKeyWithCatalogIdentifier(Object object, String key, String catalogIdentifier) {
        HashMap<String, ArrayList<Object>> catalogDict = mCatalogsDict.get(catalogIdentifier);
        if (catalogDict == null) {
            catalogDict = new HashMap<>();
            mCatalogsDict.put(catalogIdentifier, catalogDict);
        }

        ArrayList<Object> objects = catalogDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            catalogDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithCatalogIdentifier(String key, String catalogIdentifier) {
        HashMap<String, ArrayList<Object>> catalogDict = mCatalogsDict.get(catalogIdentifier);
        return (catalogDict != null) ? catalogDict.get(key): null;
    }

    /**
     * Media views are filed under the URL's string form, the same key that updateMediaViews parses
     * back into a Uri.
     */
    private void setObjectForKeyWithURL(Object object, String key, Uri url) {
        HashMap<String, ArrayList<Object>> urlDict = mURLsDict.get(url.toString());
        if (urlDict == null) {
            urlDict = new HashMap<>();
            mURLsDict.put(url.toString(), urlDict);
        }

        ArrayList<Object> objects = urlDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            urlDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithURL(String key, Uri url) {
        HashMap<String, ArrayList<Object>> urlDict = mURLsDict.get(url.toString());
        return (urlDict != null) ? urlDict.get(key): null;
    }

    private void setObjectForKeyWithTimeSource(Object object, String key, String timeSource) {
        HashMap<String, ArrayList<Object>> timeDict = mTimesDict.get(timeSource);
        if (timeDict == null) {
            timeDict = new HashMap<>();
            mTimesDict.put(timeSource, timeDict);
        }

        ArrayList<Object> objects = timeDict.get(key);
        if (objects == null) {
            objects = new ArrayList<>();
            timeDict.put(key, objects);
        }

        objects.add(object);
    }

    private ArrayList<Object> getObjectForKeyWithTimeSource(String key, String timeSource) {
        HashMap<String, ArrayList<Object>> timeDict = mTimesDict.get(timeSource);
        return (timeDict != null) ? timeDict.get(key): null;
    }

    //
    // Views
    //
    private void updateExpiredViewForProduct(PapyrusObjectView expiredView, StoreProduct product) {
        // Without inverts-value, the view is hidden once the product's expiry has passed and shown
        // before that; inverts-value swaps this. With no expiry date the view is hidden, or shown
        // when inverted. Date.after is strict, so the exact expiry instant still counts as not
        // passed.
        Date expiredDate = this.getExpiredDateForProduct(product);
        boolean invertsValue = expiredView.boolValueForProperty("inverts-value", false);
        if (expiredDate != null) {
            boolean hidden = !new Date().after(expiredDate);
            if (!invertsValue) {
                hidden = !hidden;
            }
            expiredView.setHidden(hidden);
        } else {
            expiredView.setHidden(invertsValue ? false : true);
        }
    }

    /**
     * Here the default runs the other way. Without inverts-value, the view is hidden while the
     * subscription is valid and shown once it is not; inverts-value swaps this. Without
     * subscription info or an expiry date, the view is hidden unless inverted.
     */
    private void updateExpiredViewForMembership(PapyrusObjectView expiredView, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = this.getMainStore().getSubscriptionInfoForMembership(membership);
        boolean invertsValue = expiredView.boolValueForProperty("inverts-value", false);
        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            boolean hidden = !subscriptionInfo.isValid();
            if (!invertsValue) {
                hidden = !hidden;
            }
            expiredView.setHidden(hidden);
        } else {
            expiredView.setHidden(invertsValue ? false : true);
        }
    }

    /**
     * Shown when the book item is marked as read and hidden otherwise; inverts-value swaps the two
     * cases.
     */
    private void updateReadingDoneViewForItem(PapyrusObjectView readingDoneView, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneView.boolValueForProperty("inverts-value", false);
        if (booksItem.isReadingDone()) {
            readingDoneView.setHidden(invertsValue ? true : false);
        } else {
            readingDoneView.setHidden(invertsValue ? false : true);
        }
    }

    //
    // Buttons
    //
    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        // A reward-product property makes the ownership checks use the reward product, while
        // productToPurchase keeps the product the button was registered for.
        StoreProduct rewardProduct = this.getRewardProductForObjectView(purchaseButton);
        StoreProduct productToPurchase = product;
        if (rewardProduct != null) {
            product = rewardProduct;
        }

        // allows-expiry defaults to true and is passed on to the purchased-items check.
        boolean allowsExpiry = purchaseButton.boolValueForProperty("allows-expiry", true);
        // shouldCheck stays true, meaning the button offers a purchase, unless the user already
        // owns the content. That is the case for a non-consumable product whose items are all
        // among purchased products.
        boolean shouldCheck = true;
        if (!product.consumable()) {
            if (this.containsItemsForProductInPurchasedProducts(product, allowsExpiry)) {
                shouldCheck = false;
            }
        }
        // The second ownership case: a non-consumable reward standing in for a consumable product
        // counts as owned once the reward itself has been purchased.
        if (!product.consumable()) {
            if (productToPurchase.consumable()) {
                if (this.isProductPurchased(product)) {
                    shouldCheck = false;
                }
            }
        }
        if (!shouldCheck) {
            // In the owned case, the item property decides what happens next, and the product's
            // main item replaces it when the product has one.
            String item = purchaseButton.valueForProperty("item", null);
            if (product.hasMainItem()) {
                item = product.getMainItem();
            }
            if (item != null) {
                // The label is decided after the item query returns. It reads open when the owning
                // product is instant or the book is valid on the device; otherwise it reads
                // downloading with progress, waiting when the item is queued, or download.
                this.getMainStore().queryItemForIdentifier(item, false, new RunBlock() {
                    public void run(Object param) {
                        StoreItem mainItem = (StoreItem)param;
                        StoreProduct expectedProduct = getPurchasedProductContainsItem(mainItem);
                        if (expectedProduct.instantItem() || canOpenItem(mainItem)) {
                            purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_open, "열기"));
                            purchaseButton.setSelected(false);
                            purchaseButton.setEnabled(true);
                        } else {
                            if (isDownloadingItem(mainItem)) {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                                purchaseButton.setSelected(true);
                                // disable-when-selected makes a downloading or waiting button
                                // inactive; without it the button stays tappable while selected.
                                purchaseButton.setEnabled(disableWhenSelectedForButton(purchaseButton) ? false : true);
                                setDownloadingViewForItem(purchaseButton, mainItem);
                                updateDownloadingButtonForItem(purchaseButton, mainItem);
                                // Recorded so that the download timer refreshes this button's
                                // progress label.
                                mDownloadingItem = mainItem;
                            } else if (containsItemInDownloadQueue(mainItem)) {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                                purchaseButton.setSelected(true);
                                purchaseButton.setEnabled(disableWhenSelectedForButton(purchaseButton) ? false : true);
                            } else {
                                purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_download, "다운로드"));
                                purchaseButton.setSelected(false);
                                purchaseButton.setEnabled(true);
                            }
                        }
                    }
                });
            } else {
                // In the owned case without an item, instant products and products whose items are
                // all in the normal bookcase view become disabled. They read purchase-done when
                // the purchase check passes with allowsExpiry false, and the rental label
                // otherwise.
                if (product.instantItem() || containsItemsForProductInBookcase(product, "normal")) {
                    if (this.containsItemsForProductInPurchasedProducts(product, false)) {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_rentaling, "대여 중"));
                        purchaseButton.setSelected(false);
                        purchaseButton.setEnabled(false);
                    }
                } else {
                    // Owned content that is neither instant nor in the bookcase offers restore,
                    // and the button stays enabled.
                    purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_restore, "복원"));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
            // The spinner stops here at once, even on the item path, whose label arrives later
            // from the query.
            purchaseButton.stopActivityIndicator();
        } else {
            // In the purchase case, the button shows its own label property, or else the pricing
            // product's default price, but only once the pricing product can be purchased. Until
            // then the button keeps its current state and spinner.
            PricingProduct expectedProduct = this.getPricingProductForObjectView(purchaseButton);
            if (expectedProduct != null && expectedProduct.canPurchase()) {
                String label = purchaseButton.valueForProperty("label", null);
                if (label == null) {
                    label = expectedProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
                purchaseButton.stopActivityIndicator();
            }
        }
    }

    /**
     * Disabled once all of the product's items are among purchased products, with expiring
     * purchases counted.
     */
    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        if (this.containsItemsForProductInPurchasedProducts(product, true)) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    /**
     * Enabled only when some purchased product contains the item.
     */
    private void updateOpenButtonForItem(PapyrusButton openButton, StoreItem item) {
        StoreProduct product = this.getPurchasedProductContainsItem(item);
        if (product != null) {
            openButton.setEnabled(true);
        } else {
            openButton.setEnabled(false);
        }
    }

    /**
     * Hidden when no update is available. Otherwise it shows downloading or waiting in the
     * selected state, or its own label; hides-when-selected hides it in the selected states.
     */
    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        if (!this.canUpdateItem(item)) {
            updateButton.setSelected(false);
            updateButton.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(this.hidesWhenSelectedForButton(updateButton) ? true : false);
                this.setDownloadingViewForItem(updateButton, item);
                this.updateDownloadingButtonForItem(updateButton, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                updateButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                updateButton.setSelected(true);
                updateButton.setHidden(this.hidesWhenSelectedForButton(updateButton) ? true : false);
            } else {
                updateButton.setLabel(updateButton.valueForProperty("label", null));
                updateButton.setSelected(false);
                updateButton.setHidden(false);
            }
        }
    }

    /**
     * Hidden once the book can be opened. Otherwise it follows the same downloading, waiting and
     * idle states as the update button.
     */
    private void updateDownloadButtonForItem(PapyrusButton downloadButton, StoreItem item) {
        if (this.canOpenItem(item)) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
                this.setDownloadingViewForItem(downloadButton, item);
                this.updateDownloadingButtonForItem(downloadButton, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
            } else {
                downloadButton.setLabel(downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

    /**
     * Shows a whole percentage, truncated: a progress of 0.427 gives 42%. Exactly 1 shows the
     * processing string instead.
     */
    private void updateDownloadingButtonForItem(PapyrusButton downloadingButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        // Nothing changes until some bytes have arrived, so the selected label set earlier stays
        // in place.
        if (booksItem.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingButton.setSelectedLabel(label);
        }
    }

    /**
     * Uses the same states as the item download button, but takes validity and queue state from
     * the file storage.
     */
    private void updateDownloadButtonForFile(PapyrusButton downloadButton, StoreFile file) {
        if (file.isValid()) {
            downloadButton.setSelected(false);
            downloadButton.setHidden(true);
        } else {
            if (this.getFileStorage().isDownloadingFile(file)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
                this.setDownloadingViewForFile(downloadButton, file);
                this.updateDownloadingButtonForFile(downloadButton, file);
                mDownloadingFile = file;
            } else if (this.getFileStorage().containsFileInDownloadQueue(file)) {
                downloadButton.setLabel(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadButton.setSelected(true);
                downloadButton.setHidden(this.hidesWhenSelectedForButton(downloadButton) ? true : false);
            } else {
                downloadButton.setLabel(downloadButton.valueForProperty("label", null));
                downloadButton.setSelected(false);
                downloadButton.setHidden(false);
            }
        }
    }

    /**
     * Uses the same percentage rule as the item version, with the file's own progress and received
     * size.
     */
    private void updateDownloadingButtonForFile(PapyrusButton downloadingButton, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingButton.setSelectedLabel(label);
        }
    }

    /**
     * The label's format property is applied to the reading progress value.
     */
    private void updateReadingProgressButtonForItem(PapyrusButton readingProgressButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        // The default format rounds to no decimals and appends a percent sign, so a value of 37.6
        // gives 38%.
        String format = readingProgressButton.valueForProperty("format", "%.0f%%");
        readingProgressButton.setLabel(String.format(format, booksItem.getReadingProgress()));
    }

    /**
     * Selected when the book is marked as read; inverts-value swaps this.
     */
    private void updateReadingDoneButtonForItem(PapyrusButton readingDoneButton, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneButton.boolValueForProperty("inverts-value", false);
        if (booksItem.isReadingDone()) {
            readingDoneButton.setSelected(invertsValue ? false : true);
        } else {
            readingDoneButton.setSelected(invertsValue ? true : false);
        }
    }

    /**
     * Enabled only when the pricing product can be bought and the user's points cover its raw
     * price. Missing points info disables the button.
     */
    private void updatePointsButtonForPoints(PapyrusButton pointsButton, StorePoints points) {
        PricingProduct expectedProduct = this.getPricingProductForObjectView(pointsButton);
        if (expectedProduct != null && expectedProduct.canPurchase()) {
            PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
            // For example, a total of 500 against a raw price of 500 enables the button, and a
            // total of 499 disables it.
            if (pointsInfo == null || pointsInfo.getTotalAmount() < expectedProduct.getRawPrice()) {
                pointsButton.setEnabled(false);
            } else {
                pointsButton.setEnabled(true);
            }
        } else {
            pointsButton.setEnabled(false);
        }
    }

    /**
     * Disabled once the item is on the wishlist, so the same item cannot be added twice from this
     * button.
     */
    private void updateWishlistButtonForItem(PapyrusButton wishlistButton, StoreItem item) {
        if (this.getWishList().containsItem(item)) {
            wishlistButton.setEnabled(false);
        } else {
            wishlistButton.setEnabled(true);
        }
    }

    //
    // Labels
    //
    private void updatePriceLabelForProduct(PapyrusLabel priceLabel, StoreProduct product) {
        // Only updated once the pricing product can be purchased. Until then the label keeps its
        // current text and spinner.
        PricingProduct expectedProduct = this.getPricingProductForObjectView(priceLabel);
        if (expectedProduct != null && expectedProduct.canPurchase()) {
            priceLabel.setText(expectedProduct.getDefaultPrice());
            priceLabel.stopActivityIndicator();
        }
    }

    /**
     * Hidden once the book can be opened. Otherwise it shows downloading with progress, waiting
     * while queued, or stays hidden when nothing is happening.
     */
    private void updateDownloadLabelForItem(PapyrusLabel downloadLabel, StoreItem item) {
        if (this.canOpenItem(item)) {
            downloadLabel.setHidden(true);
        } else {
            if (this.isDownloadingItem(item)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadLabel.setHidden(false);
                this.setDownloadingViewForItem(downloadLabel, item);
                this.updateDownloadingLabelForItem(downloadLabel, item);
                mDownloadingItem = item;
            } else if (this.containsItemInDownloadQueue(item)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadLabel.setHidden(false);
            } else {
                downloadLabel.setHidden(true);
            }
        }
    }

    /**
     * Text counterpart of updateDownloadingButtonForItem: truncated percentage, or the processing
     * string at exactly 1.
     */
    private void updateDownloadingLabelForItem(PapyrusLabel downloadingLabel, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        float progress = booksItem.getFileProgress();
        if (booksItem.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingLabel.setText(label);
        }
    }

    /**
     * Uses the same states as the item download label, with validity, download and queue state
     * taken from the file storage.
     */
    private void updateDownloadLabelForFile(PapyrusLabel downloadLabel, StoreFile file) {
        if (file.isValid()) {
            downloadLabel.setHidden(true);
        } else {
            if (this.getFileStorage().isDownloadingFile(file)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_downloading, "다운로드 중"));
                downloadLabel.setHidden(false);
                this.setDownloadingViewForFile(downloadLabel, file);
                this.updateDownloadingLabelForFile(downloadLabel, file);
                mDownloadingFile = file;
            } else if (this.getFileStorage().containsFileInDownloadQueue(file)) {
                downloadLabel.setText(BKResources.getLocalizedString(R.string.label_waiting, "대기 중"));
                downloadLabel.setHidden(false);
            } else {
                downloadLabel.setHidden(true);
            }
        }
    }

    /**
     * Text counterpart of updateDownloadingButtonForFile, using the same percentage rule.
     */
    private void updateDownloadingLabelForFile(PapyrusLabel downloadingLabel, StoreFile file) {
        float progress = file.getFileProgress();
        if (file.getReceivedSize() > 0) {
            String label = String.format("%d%%", (int)(progress * 100.0f));
            if (progress == 1) {
                label = BKResources.getLocalizedString(R.string.label_processing, "처리 중");
            }
            downloadingLabel.setText(label);
        }
    }

    /**
     * Uses the same format rule as the reading-progress button, with a default of no decimals and
     * a percent sign.
     */
    private void updateReadingProgressLabelForItem(PapyrusLabel readingProgressLabel, StoreItem item) {
        MyBooksItem booksItem = this.getBooksStorage().getItemForIdentifier(item.getIdentifier());
        String format = readingProgressLabel.valueForProperty("format", "%.0f%%");
        readingProgressLabel.setText(String.format(format, booksItem.getReadingProgress()));
    }

    /**
     * With no purchase info or no purchase date, the label text is cleared.
     */
    private void updatePurchaseDateLabelForProduct(PapyrusLabel purchaseDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
        String format = purchaseDateLabel.valueForProperty("format", "yyyy-MM-dd");
        // The format defaults to yyyy-MM-dd, and a locale property, when given, controls month and
        // weekday names.
        Locale locale = purchaseDateLabel.localeForProperty("locale");
        if (purchaseInfo == null || purchaseInfo.getPurchaseDate() == null) {
            purchaseDateLabel.setText(null);
        } else {
            purchaseDateLabel.setText(this.getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale));
        }
    }

    /**
     * Uses the expiry date from purchase info, with the same format and locale rules as the
     * purchase-date label.
     */
    private void updateExpiredDateLabelForProduct(PapyrusLabel expiredDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = this.getMainStore().getPurchaseInfoForProduct(product);
        String format = expiredDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = expiredDateLabel.localeForProperty("locale");
        if (purchaseInfo == null || purchaseInfo.getExpiredDate() == null) {
            expiredDateLabel.setText(null);
        } else {
            expiredDateLabel.setText(this.getStringFromDate(purchaseInfo.getExpiredDate(), format, locale));
        }
    }

    /**
     * Shows the expired string once the expiry has passed, or hides the label instead when
     * hides-when-expired is set. Before that it shows the remaining time, and with no expiry date
     * it shows nothing.
     */
    private void updateExpiryLabelForProduct(PapyrusLabel expiryLabel, StoreProduct product) {
        Date expiredDate = this.getExpiredDateForProduct(product);
        boolean hidesWhenExpired = expiryLabel.boolValueForProperty("hides-when-expired", false);
        if (expiredDate != null) {
            if (new Date().after(expiredDate)) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(hidesWhenExpired ? true : false);
            } else {
                expiryLabel.setText(this.getExpiryStringFromDate(expiredDate));
                expiryLabel.setHidden(false);
            }
        } else {
            expiryLabel.setHidden(true);
        }
        // Applied last, so hidden expiry labels stay hidden in every case above.
        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    /**
     * Formats the points total as a time for time-type points, or as a number otherwise.
     */
    private void updatePointsLabelForPoints(PapyrusLabel pointsLabel, StorePoints points) {
        PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
        // For time-type points, the total is formatted as a time of day from midnight, HH:mm:ss by
        // default.
        if (points.getType().equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            pointsLabel.setText(this.getStringFromTime(pointsInfo.getTotalAmount(), format));
        } else {
            // Other amounts are grouped with up to three decimals in the default locale and put in
            // place of #_ in the format. For example, 12345.5 with the format "#_ P" reads
            // 12,345.5 P.
            int min = pointsLabel.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = pointsLabel.formatForProperty("format", "#_");
            String number = this.getDecimalFromNumber(pointsInfo.getTotalAmount(), min);
            pointsLabel.setText(format.replace("#_", number));
        }
        pointsLabel.stopActivityIndicator();
    }

    /**
     * Same display rules as updatePointsLabelForPoints, but the amount is what the store assigns
     * to the product, and the time format is chosen by the product's points type.
     */
    private void updatePointsLabelForProduct(PapyrusLabel pointsLabel, StoreProduct product) {
        long amount = this.getMainStore().getAmountOfPointsForProduct(product);
        String type = product.getPointsType();
        if (type != null && type.equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            pointsLabel.setText(this.getStringFromTime(amount, format));
        } else {
            int min = pointsLabel.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
            String format = pointsLabel.formatForProperty("format", "#_");
            String number = this.getDecimalFromNumber(amount, min);
            pointsLabel.setText(format.replace("#_", number));
        }
        pointsLabel.stopActivityIndicator();
    }

    /**
     * Hidden once the refill date has passed and showing the remaining time before that. With no
     * refill date, the label's own text property is shown.
     */
    private void updateRefillLabelForPoints(PapyrusLabel refillLabel, StorePoints points) {
        PointsInfo pointsInfo = this.getMainStore().getPointsInfoForPoints(points);
        if (pointsInfo.getRefillDate() != null) {
            if (new Date().after(pointsInfo.getRefillDate())) {
                refillLabel.setHidden(true);
            } else {
                refillLabel.setText(this.getExpiryStringFromDate(pointsInfo.getRefillDate()));
                refillLabel.setHidden(false);
            }
        } else {
            refillLabel.setText(refillLabel.valueForProperty("text"));
            refillLabel.setHidden(false);
        }
        refillLabel.stopActivityIndicator();
    }

    /**
     * A valid membership turns the button into a disabled done label. Otherwise, once the pricing
     * product can be bought, it offers the label property or the default price.
     */
    private void updateSubscribeButtonForMembership(PapyrusButton subscribeButton, StoreMembership membership) {
        if (getMainStore().isMembershipValid(membership)) {
            subscribeButton.setLabel(BKResources.getLocalizedString(R.string.label_membership_done, "가입 완료"));
            subscribeButton.setEnabled(false);
            subscribeButton.stopActivityIndicator();

        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(subscribeButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = subscribeButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                subscribeButton.setLabel(label);
                subscribeButton.setEnabled(true);
                subscribeButton.stopActivityIndicator();
            }
        }
    }

    /**
     * Shows the subscription's creation date, and clears the text when there is none.
     */
    private void updateSubscribeDateLabelForMembership(PapyrusLabel subscribeDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        String format = subscribeDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = subscribeDateLabel.localeForProperty("locale");

        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null) {
            subscribeDateLabel.setText(getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale));
        } else {
            subscribeDateLabel.setText(null);
        }
    }

    /**
     * Shows the subscription's expiry date, and clears the text when there is none.
     */
    private void updateExpiredDateLabelForMembership(PapyrusLabel expiredDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        String format = expiredDateLabel.valueForProperty("format", "yyyy-MM-dd");
        Locale locale = expiredDateLabel.localeForProperty("locale");

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            expiredDateLabel.setText(getStringFromDate(subscriptionInfo.getExpiredDate(), format, locale));
        } else {
            expiredDateLabel.setText(null);
        }
    }

    /**
     * Follows the same rules as the product expiry label, with validity taken from the
     * subscription rather than from a date comparison.
     */
    private void updateExpiryLabelForMembership(PapyrusLabel expiryLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);

        boolean hidesWhenExpired = expiryLabel.boolValueForProperty("hides-when-expired", false);

        if (subscriptionInfo != null && subscriptionInfo.getExpiredDate() != null) {
            // An invalid subscription with an expiry date shows the expired string; a valid one
            // shows the time left.
            if (!subscriptionInfo.isValid()) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(hidesWhenExpired ? true : false);
            } else {
                expiryLabel.setText(getExpiryStringFromDate(subscriptionInfo.getExpiredDate()));
                expiryLabel.setHidden(false);
            }

        } else {
            expiryLabel.setHidden(true);
        }

        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    /**
     * Shows the subscription number, and clears the text without subscription info.
     */
    private void updateMembershipNumberLabelForMembership(PapyrusLabel membershipNumberLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        if (subscriptionInfo != null) {
            String number = subscriptionInfo.getNumber();
            // A barcode-guard property wraps the number on both sides: guard * and number 1234
            // give *1234*.
            String guard = membershipNumberLabel.valueForProperty("barcode-guard", null);
            if (guard != null) {
                number = String.format("%s%s%s", guard, number, guard);
            }
            membershipNumberLabel.setText(number);
        } else {
            membershipNumberLabel.setText(null);
        }
    }

    /**
     * The media property defaults to audio and is passed to the delegate's checks.
     */
    private void updateMediaButtonForURL(PapyrusButton mediaButton, Uri url) {
        String type = mediaButton.valueForProperty("type");
        String media = mediaButton.valueForProperty("media", "audio");
        // A play button is enabled when the media can be played and selected while it is playing.
        if (type.equals("play")) {
            mediaButton.setEnabled(canPlayWithURLForMedia(url, media));
            mediaButton.setSelected(isPlayingURLForMedia(url, media) ? true : false);
        } else if (type.equals("pause")) {
            // A pause button is enabled only while the media plays, and selected while it does
            // not.
            mediaButton.setEnabled(isPlayingURLForMedia(url, media));
            mediaButton.setSelected(isPlayingURLForMedia(url, media) ? false : true);
        } else if (type.equals("record")) {
            // A record button only reflects whether recording is in progress, without changing its
            // enabled state.
            mediaButton.setSelected(isRecordingURLForMedia(url, media) ? true : false);
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel mediaLabel, Uri url) {
        String type = mediaLabel.valueForProperty("type");
        String media = mediaLabel.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView mediaProgressView, Uri url) {
        String type = mediaProgressView.valueForProperty("type");
        String media = mediaProgressView.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    private void updateMediaSliderForURL(PapyrusSlider mediaSlider, Uri url) {
        String type = mediaSlider.valueForProperty("type");
        String media = mediaSlider.valueForProperty("media", "audio");
        if (type.equals("play")) {
        } else if (type.equals("record")) {
        }
    }

    /**
     * Shown while the catalog has new notices and hidden otherwise.
     */
    private void updateNoticeMarkForCatalog(PapyrusObjectView noticeMark, StoreCatalog catalog) {
        if (getMainStore().hasNewNoticesForCatalog(catalog)) {
            noticeMark.setHidden(false);
        } else {
            noticeMark.setHidden(true);
        }
    }

    /**
     * Puts the value in place of #_ in the label's format: with format "ID: #_" and user id 42 the
     * label reads ID: 42.
     */
    private void updateInfoLabelForType(PapyrusLabel infoLabel, String type) {
        String format = infoLabel.formatForProperty("format", "#_");
        if (type.equals("user-id")) {
            // User id and email come from the shared MainCloud instance rather than the
            // delegate's, and are written only when present; an unknown type leaves the text
            // unchanged.
            CloudSession session = MainCloud.getMainCloud().getSession();
            if (session != null) {
                infoLabel.setText(format.replace("#_", session.getUserID()));
            }
        } else if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();
            if (userInfo != null && userInfo.getEmail() != null) {
                infoLabel.setText(format.replace("#_", userInfo.getEmail()));
            }

        } else if (type.equals("device-id")) {
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            infoLabel.setText(format.replace("#_", deviceID));

        } else if (type.equals("os-version")) {
            String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
            infoLabel.setText(format.replace("#_", osVersion));

        } else if (type.equals("app-version")) {
            String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
            infoLabel.setText(format.replace("#_", appVersion));

        } else if (type.equals("catalog-version")) {
            String catalogVersion = mCatalog.getVersion();
            infoLabel.setText(format.replace("#_", catalogVersion));
        }
    }

    /**
     * A fixed date from mDatesDict wins over the date passed in.
     */
    private void updateDateLabel(PapyrusLabel dateLabel, Date date) {
        String format = dateLabel.valueForProperty("format", "yyyy-MM-dd HH:mm:ss");
        Locale locale = dateLabel.localeForProperty("locale");
        Date targetDate = mDatesDict.get(dateLabel);
        if (targetDate != null) {
            date = targetDate;
        }
        // The formats "dday" and "ago" are keywords. Any other value is a date pattern, defaulting
        // to yyyy-MM-dd HH:mm:ss.
        if (format.equals("dday")) {
            dateLabel.setText(getDDayStringFromDate(date));
        } else if (format.equals("ago")) {
            dateLabel.setText(getAgoStringFromDate(date));
        } else {
            dateLabel.setText(getStringFromDate(date, format, locale));
        }
    }

    /**
     * The time is taken in seconds and converted to milliseconds for formatting.
     */
    private void updateTimeLabel(PapyrusLabel timeLabel, double time) {
        String format = timeLabel.valueForProperty("format", "HH:mm:ss");
        // For example, 90.5 seconds becomes 90500 ms, which reads 00:01:30 with the default
        // format.
        timeLabel.setText(getStringFromTime((long)(1000 * time), format));
    }

    private void updateTimeProgressView(PapyrusProgressView timeProgressView, double time, double duration) {
        boolean invertsValue = timeProgressView.boolValueForProperty("inverts-value", false);
        // With inverts-value the bar shows the time remaining, floored at zero: a duration of 60
        // and a time of 45 place it at 15.
        double d = invertsValue ? Math.max(duration - time, 0) : time;
        // With hides-when-expired the view is hidden once time reaches the duration. Nothing here
        // shows it again.
        if (time >= duration) {
            boolean hidesWhenExpired = timeProgressView.boolValueForProperty("hides-when-expired", false);
            if (hidesWhenExpired) {
                timeProgressView.setHidden(true);
            }
        }
        // The bar always spans from zero to the duration.
        timeProgressView.setMinValue(0F);
        timeProgressView.setMaxValue((float)duration);
        timeProgressView.setPosition((float)d);
    }



    /**
     * Only bgm buttons are registered here. Their selected state mirrors whether background music
     * plays.
     */
    private void updateActionButtons() {
        for (PapyrusButton actionButton : mActionButtons) {
            String type = actionButton.valueForProperty("type");
            if (type.equals("bgm")) {
                actionButton.setSelected(isPlayingBGM());
            }
        }
    }



    /**
     * True only when every item of the product is in the given bookcase view. A product with no
     * items gives true.
     */
    protected boolean containsItemsForProductInBookcase(StoreProduct product, String view) {
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, view)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An item can be opened when its book item holds a valid book on the device.
     */
    protected boolean canOpenItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return booksItem.hasValidBook();
    }

    /**
     * Whether the book storage offers an update for this item's book item.
     */
    protected boolean canUpdateItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().canUpdateItem(booksItem);
    }

    /**
     * Whether the book storage is downloading this item now.
     */
    protected boolean isDownloadingItem(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().isDownloadingItem(booksItem);
    }

    /**
     * Whether the item is waiting in the book storage's download queue.
     */
    protected boolean containsItemInDownloadQueue(StoreItem item) {
        MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(item.getIdentifier());
        return getBooksStorage().containsItemInDownloadQueue(booksItem);
    }

    /**
     * Resolves the expiry date shown for a product.
     */
    protected Date getExpiredDateForProduct(StoreProduct product) {
        // It uses the cloud record of the product's first item when one exists, and the purchase
        // info otherwise, returning null when neither gives a date.
        String itemIdentifier = BKArrayList.safeArray(product.getItems()).size() > 0 ? product.getItems().get(0) : null;
        CloudItem cloudItem = itemIdentifier != null ? getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        } else {
            PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
            return purchaseInfo != null ? purchaseInfo.getExpiredDate() : null;
        }
    }

    /**
     * Zero without a delegate. The value is read as seconds, since updateTimeLabel multiplies it
     * by 1000.
     */
    protected double getExpireTimeForTimeSource(String timeSource) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource);
        } else {
            return 0;
        }
    }

    /**
     * Zero without a delegate. A progress view then has a zero-length range.
     */
    protected double getDurationForTimeSource(String timeSource) {
        if (mDelegate != null) {
            return mDelegate.storeViewGetDurationForTimeSource(this, timeSource);
        } else {
            return 0;
        }
    }

    /**
     * Asks the main store about this view's own catalog.
     */
    protected boolean shouldNoticeMarksVisible() {
        return getMainStore().hasNewNoticesForCatalog(mCatalog);
    }

    /**
     * The three media checks answer false without a delegate, and pass no store view to it.
     */
    protected boolean canPlayWithURLForMedia(Uri url, String mediaType) {
        return (getDelegate() != null) ? getDelegate().storeViewCanPlayWithURLForMedia(url, mediaType) : false;
    }

    protected boolean isPlayingURLForMedia(Uri url, String mediaType) {
        return (getDelegate() != null) ? getDelegate().storeViewIsPlayingURLForMedia(url, mediaType) : false;
    }

    protected boolean isRecordingURLForMedia(Uri url, String mediaType) {
        return (getDelegate() != null) ? getDelegate().storeViewIsRecordingURLForMedia(url, mediaType) : false;
    }

    /**
     * False without a delegate.
     */
    protected boolean isPlayingBGM() {
        if (mDelegate != null) {
            return mDelegate.isPlayingBGMForStoreView(this);
        } else {
            return false;
        }
    }

    /**
     * The list is created on first use, each view is added only once, and the first registration
     * starts the progress timer.
     */
    protected void setDownloadingViewForItem(PapyrusObjectView downloadingView, StoreItem downloadingItem) {
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<>();
        }
        if (!mDownloadingItemViews.contains(downloadingView)) {
            mDownloadingItemViews.add(downloadingView);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    /**
     * Same as setDownloadingViewForItem, for file downloads; both kinds share the one timer.
     */
    protected void setDownloadingViewForFile(PapyrusObjectView downloadingView, StoreFile downloadingFile) {
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<>();
        }
        if (!mDownloadingFileViews.contains(downloadingView)) {
            mDownloadingFileViews.add(downloadingView);
        }
        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }

    /**
     * Drops both tracking lists and stops the timer. The updaters that run next in updateStatus
     * rebuild what is still downloading.
     */
    protected void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }
        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }

    /**
     * Buttons get a new selected label and labels get new text; any other view kind in the lists
     * is skipped.
     */
    protected void updateDownloadingViews() {
        if (mDownloadingItem != null) {
            for (PapyrusObjectView downloadingView : BKArrayList.safeArray(mDownloadingItemViews)) {
                if (downloadingView instanceof PapyrusButton) {
                    PapyrusButton downloadingButton = (PapyrusButton)downloadingView;
                    updateDownloadingButtonForItem(downloadingButton, mDownloadingItem);
                } else if (downloadingView instanceof PapyrusLabel) {
                    PapyrusLabel downloadingLabel = (PapyrusLabel) downloadingView;
                    updateDownloadingLabelForItem(downloadingLabel, mDownloadingItem);
                }
            }
        }
        // Item and file downloads are refreshed independently, so one page can show both at once.
        if (mDownloadingFile != null) {
            for (PapyrusObjectView downloadingView : BKArrayList.safeArray(mDownloadingFileViews)) {
                if (downloadingView instanceof PapyrusButton) {
                    PapyrusButton downloadingButton = (PapyrusButton)downloadingView;
                    updateDownloadingButtonForFile(downloadingButton, mDownloadingFile);
                } else if (downloadingView instanceof PapyrusLabel) {
                    PapyrusLabel downloadingLabel = (PapyrusLabel) downloadingView;
                    updateDownloadingLabelForFile(downloadingLabel, mDownloadingFile);
                }
            }
        }
    }

    /**
     * The handler runs on the main looper, so progress updates touch views on the UI thread.
     */
    protected void startDownloadingTimer() {
        mDownloadingTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The null check drops a tick that arrives after stopDownloadingTimer has cleared
                // the field.
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }

    /**
     * Needs a live timer; every caller checks for null first.
     */
    protected void stopDownloadingTimer() {
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }

    /**
     * Hook called on each timer tick; subclasses can add work here.
     */
    protected void handleDownloadingTimer() {
        updateDownloadingViews();
    }

    /**
     * The base class has no script, so every script call is a no-op until a subclass returns a
     * context.
     */
    protected BKScriptContext loadScriptContext() {
        return null;
    }

    /**
     * Returns null when the file cannot be read, so no context exists and script calls do nothing.
     */
    protected BKScriptContext loadScriptContentsOfFile(String filePath) {
        BKScriptContext scriptContext;
        String script = getResourceLoader().getStringWithContentsOfFile(filePath);
        if (script != null) {
            // The context's base path is the script's directory, for example Scripts for
            // Scripts/main.js. Configuration runs before evaluation, so the script already sees
            // include, require, fetch, $data, $env and the bridges.
            String basePath = BKString.getStringByDeletingLastPathComponent(filePath);
            scriptContext = getScriptRuntime().createContext(basePath);
            configureScriptContext(scriptContext);
            scriptContext.evaluateScript(script);
        } else {
            scriptContext = null;
        }
        return scriptContext;
    }

    /**
     * Installs the wrapped globals and the bridge objects on a new context.
     */
    protected void configureScriptContext(BKScriptContext scriptContext) {
        // Resolves include paths before calling the built-in include.
        JSFunction include = new JSFunction(scriptContext, "function") {
            public JSValue function(String path) {
                // By default the path is relative to the context's base path.
                String scriptPath = BKString.getStringByAppendingPathComponent(((BKScriptContext) context).getBasePath(), path);
                // A path starting with ~/ is relative to the base path itself, or to its parent
                // directory when the resource loader is a module loader.
                if (path.startsWith("~/")) {
                    String basePath = ((BKScriptContext) context).getBasePath();
                    if (getResourceLoader() instanceof StoreModuleResourceLoader) {
                        basePath = BKString.getStringByDeletingLastPathComponent(((BKScriptContext) context).getBasePath());
                    }
                    scriptPath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                // A path starting with ./ is relative to the context's top path when one is set,
                // and to the base path otherwise. For example, base Scripts/app with no top path
                // turns ./util.js into Scripts/app/util.js.
                if (path.startsWith("./")) {
                    String basePath = ((BKScriptContext) context).getBasePath();
                    if (((BKScriptContext) context).getTopPath() != null) {
                        basePath = ((BKScriptContext) context).getTopPath();
                    }
                    scriptPath = BKString.getStringByAppendingPathComponent(basePath, path.substring(2));
                }
                ((BKScriptContext) context).pushPath(BKString.getStringByDeletingLastPathComponent(scriptPath));
                // The included file's directory is pushed for the duration of the call, so
                // includes inside it resolve against it, and it is popped afterwards. The second
                // argument true is passed on to the built-in include.
                JSValue r = ((BKScriptContext) context).callWithArguments(context.property("__internal_include"), BKArrayList.getArrayWithObjects(new Object[]{scriptPath, true}));
                ((BKScriptContext) context).popPath();
                return r;
            }
        };
        // The built-in include is saved under __internal_include before it is replaced. The
        // wrapper calls the saved copy, so swapping these two lines would make it call itself.
        scriptContext.property("__internal_include", scriptContext.property("include"));
        scriptContext.property("include", include);
        // Searches catalog script folders for the module before deferring to the built-in require.
        JSFunction require = new JSFunction(scriptContext, "function") {
            public JSValue function(String moduleName) {
                BKString.getStringByAppendingPathExtension(moduleName, "js");
                // The current catalog is searched first, as Scripts/name.js and then
                // Scripts/name/index.js.
                String scriptPath = getScriptPathForModuleName(moduleName, mCatalog);
                // Outside the MainApp catalog, MainApp is searched next.
                if (scriptPath == null && !mCatalog.getName().equals("MainApp")) {
                    StoreCatalog appCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                    scriptPath = getScriptPathForModuleName(moduleName, appCatalog);
                }
                // When this view has its own app identifier, MainApp is searched once more, this
                // time through the global MainStore rather than the delegate's.
                if (scriptPath == null && getAppID() != null) {
                    StoreCatalog appCatalog = MainStore.getMainStore().getCatalogForIdentifier("MainApp");
                    scriptPath = getScriptPathForModuleName(moduleName, appCatalog);
                }
                JSValue r;
                // A found module is evaluated directly in this context with its directory pushed,
                // so its own includes resolve beside it.
                String script = getStringWithContentsOfFile(scriptPath);
                if (script != null) {
                    ((BKScriptContext) context).pushPath(BKString.getStringByDeletingLastPathComponent(scriptPath));
                    r = context.evaluateScript(script);
                    ((BKScriptContext) context).popPath();
                } else {
                    // No module file was found, so the built-in require gets the bare module name.
                    r = ((BKScriptContext) context).callWithArguments(context.property("__internal_require"), BKArrayList.getArrayWithObjects(new Object[]{moduleName}));
                }
                return r;
            }
            // Reads a module file from the right source.
            private String getStringWithContentsOfFile(String path) {
                // no module path found: let the built-in require handle it
                if (path == null) {
                    return null;
                }
                // Relative paths are read from the app assets and absolute paths from the file
                // system.
                return !path.startsWith("/") ? BKAssetManager.getStringWithContentsOfFile(path) : BKString.getStringWithContentsOfFile(path);
            }
        };
        // The saved built-in require is what the fallback above calls, so it must be stored before
        // the wrapper replaces it.
        scriptContext.property("__internal_require", scriptContext.property("require"));
        scriptContext.property("require", require);
        // Converts fetch options before calling the built-in fetch.
        JSFunction fetch = new JSFunction(scriptContext, "function") {
            public JSValue function(String url, JSValue params, JSValue usesCommonHeaders) {
                ArrayList<Object> array = new ArrayList<>();
                HashMap<String, Object> dictionary = toDictionary(params);
                // Adds device, app and session headers when the third argument is true.
                if (usesCommonHeaders != null && usesCommonHeaders.toBoolean()) {
                    dictionary = getFetchParamsAddingCommonHeaders(dictionary);
                }
                array.add(url);
                // Options that are not an object are dropped, so the built-in fetch gets only the
                // URL.
                if (dictionary != null) array.add(dictionary);
                return ((BKScriptContext) context).callWithArguments(context.property("__internal_fetch"), array);
            }
            private HashMap<String, Object> toDictionary(JSValue dictionaryValue) {
                return (dictionaryValue != null && dictionaryValue.isObject()) ? JSValueUtils.toDictionary(dictionaryValue.toObject()) : null;
            }
        };
        // The built-in fetch is saved under __internal_fetch before the wrapper replaces it.
        scriptContext.property("__internal_fetch", scriptContext.property("fetch"));
        scriptContext.property("fetch", fetch);
        /* expose template variables */
        scriptContext.property("$data", getTemplateVariables());
        // $data and $env are snapshots taken while the context is configured. For example,
        // TIMESTAMP and LOGGED_IN keep those values for the life of the context.
        scriptContext.property("$env", getEnvironment());

        // A controller bridge is added only when the delegate is a StoreViewBaseController.
        if (mDelegate instanceof StoreViewBaseController) {
            scriptContext.property("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        }
        // The view bridge exposes this view's Export methods to scripts.
        scriptContext.property("view", new Bridge(scriptContext, this));
        // An owner bridge is added only when getOwner returns a view, which it does not in this
        // base class.
        if (getOwner() != null) {
            scriptContext.property("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }

    protected void unloadScriptContext(BKScriptContext scriptContext) {
        // Deactivates the controller, view and owner bridges found on the context, so later
        // JavaScript calls through them do nothing. The context itself is kept.
        org.liquidplayer.javascript.JSValue jsController = scriptContext.property("controller");
        StoreViewBaseController.Bridge bridgeController = (StoreViewBaseController.Bridge) scriptContext.toObjectOfClass(jsController, StoreViewBaseController.Bridge.class);
        if (bridgeController != null) {
            bridgeController.deactivate();
        }

        org.liquidplayer.javascript.JSValue jsView = scriptContext.property("view");
        Bridge bridgeView = (Bridge) scriptContext.toObjectOfClass(jsView, Bridge.class);
        if (bridgeView != null) {
            bridgeView.deactivate();
        }

        org.liquidplayer.javascript.JSValue jsOwner = scriptContext.property("owner");
        PapyrusObjectView.Bridge view = (PapyrusObjectView.Bridge) scriptContext.toObjectOfClass(jsOwner, PapyrusObjectView.Bridge.class);
        if (view != null) {
            view.deactivate();
        }
    }

    protected String getScriptPathForModuleName(String name, StoreCatalog catalog) {
        // For example, the name util resolves to Scripts/util.js in the catalog, or to
        // Scripts/util/index.js when that file is absent.
        String file = BKString.getStringByAppendingPathExtension(name, "js");
        String path = catalog.getResourcePathWithName(file, "Scripts");

        // Returns null when neither layout exists in the catalog.
        if (path == null) {
            String dir = BKString.getStringByAppendingPathComponent("Scripts", name);
            path = catalog.getResourcePathWithName("index.js", dir);
        }

        return path;
    }

    protected HashMap<String, Object> getFetchParamsAddingCommonHeaders(HashMap<String, Object> params) {
        // Works on copies of the options and headers, so the caller's maps are not changed.
        HashMap<String, Object> newParams = new HashMap<>(BKHashMap.safeDictionary(params));
        HashMap<String, Object> newHeaders = new HashMap<>(BKHashMap.safeDictionary(BKHashMap.getDictionaryForKey(BKHashMap.safeDictionary(params), "headers")));

        String deviceIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        String osVersion = BKDevice.getCurrentDevice().getSystemVersion();
        String appIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String appVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        // These headers replace any caller header with the same name.
        newHeaders.put("Device-Identifier", deviceIdentifier);
        newHeaders.put("Device-Type", deviceType);
        newHeaders.put("OS-Version", osVersion);
        newHeaders.put("App-Identifier", appIdentifier);
        newHeaders.put("App-Version", appVersion);
        newHeaders.put("Sbml-Version", sbmlVersion);

        // Session-Key is added only while a cloud session exists.
        if (getMainCloud().getSession() != null) {
            String sessionKey = getMainCloud().getSession().getSessionKey();

            newHeaders.put("Session-Key", sessionKey);
        }

        // The merged headers replace the headers entry in the copied options.
        newParams.put("headers", newHeaders);

        return newParams;
    }

    /**
     * Resolves the resource loader for a display unit's module through the subview it belongs to.
     */
    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        String subview = getContainingSubview();
        String path = BKHashMap.getStringForKey(displayUnit.getDataDict(), "dir-path");

        // The unit's own subview entry overrides the containing subview only when the unit has an
        // environment.
        if (displayUnit.getEnvironment() != null) {
            subview = BKHashMap.getStringForKey(displayUnit.getDataDict(), "subview", subview);
        }

        // Without a subview there is no module loader, and null is returned.
        return subview != null ? getModuleLoaderForSubView(subview, path) : null;
    }

    protected PapyrusResourceLoader getModuleLoaderForSubView(String subview, String path) {
        // Resolves a module loader for a subview through the MainApp catalog.
        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit mainDisplayUnit = mainCatalog.getDisplayUnitForSubView(subview);
        PapyrusResourceLoader moduleLoader = null;

        if (mainDisplayUnit != null) {
            String catalogIdentifier = BKHashMap.getStringForKey(mainDisplayUnit.getDataDict(), "catalog");
            StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            String subcatalogIdentifier = BKHashMap.getStringForKey(mainDisplayUnit.getDataDict(), "subcatalog");
            String modulePath = getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);

            // The dir-path adjusts the module path. ~/pages replaces it with pages; otherwise
            // pages is appended, so module mods/quiz becomes mods/quiz/pages, or pages is used
            // alone when there is no module.
            if (path != null) {
                if (path.startsWith("~/")) {
                    modulePath = path.substring(2);
                }
                else if (modulePath != null) {
                    modulePath = BKString.getStringByAppendingPathComponent(modulePath, path);
                }
                else {
                    modulePath = path;
                }
            }

            // A resolved path gives a module loader rooted in the catalog. Without one, the
            // catalog's own loader is used.
            moduleLoader = modulePath != null ? new StoreModuleResourceLoader(catalog, modulePath) : catalog.getResourceLoader();
        }

        return moduleLoader;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalogIdentifier) {
        // An empty or missing subcatalog identifier selects the __MAIN__ subcatalog.
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalogIdentifier == null || subcatalogIdentifier.length() == 0 ? "__MAIN__" : subcatalogIdentifier);

        return displayUnit != null ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "module") : null;
    }

    /**
     * A reused view is bound to this store view and the new SBML view, as a newly created view
     * would be.
     */
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView sbmlView) {
        PapyrusObjectView objectView = getCachedViewForObject(object);

        if (objectView != null) {
            objectView.setOwner(this);
            objectView.setDelegate(sbmlView);
        }

        return objectView;
    }

    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object) {
        // Types are compared first, and then the cached view decides equality. A match takes the
        // new object and leaves the cache, so each cached view is reused at most once; returning
        // right after the removal keeps the loop from advancing over the changed list.
        for (PapyrusObject cachedObject: BKArrayList.safeArray(mObjectCache)) {
            if (cachedObject.getType().equals(object.getType())) {
                PapyrusObjectView objectView = (PapyrusObjectView)cachedObject.getView();

                if (objectView != null && objectView.isEqualToObject(object)) {
                    objectView.replaceObject(object);
                    mObjectCache.remove(cachedObject);

                    return objectView;
                }
            }
        }

        return null;
    }

    /**
     * Builds a transparent placeholder cover.
     */
    protected View getPseudoCoverView() {
        View coverView = new View(getContext());
        // The placeholder is a 50 dp square centered on the current size. At 2 px per dp in a 300
        // px wide view, x is 150 − 50 = 100 and the width is 100.
        float x = getWidth() / 2.0f - DisplayUtils.DP2PX(25.0f);
        float y = getHeight() / 2.0f - DisplayUtils.DP2PX(25.0f);
        float w = DisplayUtils.DP2PX(50.0f);
        float h = DisplayUtils.DP2PX(50.0f);

        coverView.layout((int)x, (int)y, (int)(x + w), (int)(y + h));
        coverView.setBackgroundColor(Color.TRANSPARENT);

        addView(coverView);

        return coverView;
    }

    /**
     * Returns the product named by reward-product, or null when the property is absent.
     */
    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("reward-product", null);

        return productIdentifier != null ? getMainStore().getProductForIdentifier(productIdentifier) : null;
    }

    /**
     * Resolves the pricing product for a button or label.
     */
    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        PricingProduct product = null;
        String productIdentifier = objectView.valueForProperty("pricing-product", null);

        // pricing-product wins over product.
        if (productIdentifier == null) {
            productIdentifier = objectView.valueForProperty("product", null);
        }

        if (productIdentifier != null) {
            product = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);

            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);

            // The points list is attached to the pricing product and is null when the object names
            // no points.
            if (product != null) {
                product.setPointsList(pointsList);
            }
        }

        return product;
    }

    /**
     * Builds the points list named by the object's points property.
     */
    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        // Returns null when the property is absent. Identifiers the store does not know are
        // skipped.
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        ArrayList<StorePoints> pointsList = null;

        if (pointsIdentifiers != null) {
            pointsList = new ArrayList<>();

            for (String pointsIdentifier: pointsIdentifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);

                if (points != null) {
                    pointsList.add(points);
                }
            }
        }

        return pointsList;
    }

    /**
     * root-path defaults to catalog, and a non-empty dir-path is appended to the root's path.
     */
    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String basePath = getPathForRootPath(rootPath);
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            basePath = BKString.getStringByAppendingPathComponent(basePath, dirPath);
        }

        return basePath;
    }

    /**
     * Maps a root-path value to a directory.
     */
    protected String getPathForRootPath(String rootPath) {
        String path;

        if (rootPath.startsWith("catalog")) {
            // Forms like "catalog.<identifier>@resource" or "catalog@data"
            Matcher match = BKString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))?");
            // Group 2 is the catalog identifier after the dot and group 4 the part after @.
            // catalog.Extra@resource uses catalog Extra's resource path, or its asset path when
            // embedded; catalog alone or catalog@data uses the current catalog's data path.
            StoreCatalog catalog = mCatalog;

            if (match != null) {
                if (match.group(2) != null) {
                    String catalogIdentifier = match.group(2);

                    if (catalogIdentifier.length() > 0) {
                        catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                    }
                }
            }

            if (match != null && match.group(4) != null && match.group(4).equals("resource")) {
                path = catalog.isEmbedded() ? catalog.getAssetPath() : catalog.getResourcePath();
            }
            else {
                path = catalog.getDataPath();
            }
        }
        else {
            // Outside catalog roots, library and cache map to those directories, and any other
            // value maps to the documents directory.
            if (rootPath.equals("library")) {
                path = BaseKit.getPathForLibraryDirectory();
            }
            else if (rootPath.equals("cache")) {
                path = BaseKit.getPathForCacheDirectory();
            }
            else {
                path = BaseKit.getPathForDocumentDirectory();
            }
        }

        return path;
    }

    /**
     * Whether a button in the selected state should be disabled.
     */
    protected boolean disableWhenSelectedForButton(PapyrusButton button) {
        return button.boolValueForProperty("disable-when-selected", false);
    }

    /**
     * Whether a button in the selected state should be hidden.
     */
    protected boolean hidesWhenSelectedForButton(PapyrusButton button) {
        // && binds tighter than ||, so this means hides-when-selected, or hides-when-disabled and
        // disable-when-selected together.
        return button.boolValueForProperty("hides-when-selected", false) ||
               button.boolValueForProperty("hides-when-disabled", false) &&
               button.boolValueForProperty("disable-when-selected", false);
    }

    /**
     * Looks for an image by name in the catalog first.
     */
    protected PapyrusImage getResourceImageNamed(String imageFile) {
        PapyrusImage image = mCatalog.getResourceImageNamed(imageFile);

        // Falls back to the app's bundled resources at scale 1 when the catalog has no such image.
        if (image == null) {
            Drawable drawable = ImageUtils.getResourceImageNamed(imageFile);

            if (drawable != null) {
                image = new PapyrusImage(drawable, 1.0f);
            }
        }

        return image;
    }

    /**
     * Resolves a sound file name to a path.
     */
    protected String getSoundPathWithName(String soundFile) {
        String path = mCatalog.getResourcePathWithName(soundFile, "Sounds");

        // When the catalog has no such sound file, the bare name is returned for the caller to
        // resolve.
        if (!BKFileManager.fileExistsAtPath(path)) {
            path = soundFile;
        }

        return path;
    }

    /**
     * The locale is applied only when given, so date names otherwise follow the formatter's
     * default.
     */
    protected Date getDateFromString(String dateString, String formatString, Locale locale) {
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(formatString);

        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getDateFromString(dateString);
    }

    /**
     * Same locale rule as getDateFromString.
     */
    protected String getStringFromDate(Date date, String formatString, Locale locale) {
        DateFormatter formatter = new DateFormatter();

        formatter.setDateFormat(formatString);

        if (locale != null) {
            formatter.setLocale(locale);
        }

        return formatter.getStringFromDate(date);
    }

    /**
     * Formats an amount of milliseconds as a time.
     */
    protected String getStringFromTime(long time, String formatString) {
        DateFormatter formatter = new DateFormatter();

        Date date = new Date(time);
        // Formatting in GMT makes the milliseconds read as a time from midnight: 3,723,000 ms
        // gives 01:02:03 with HH:mm:ss.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatter.setDateFormat(formatString);

        return formatter.getStringFromDate(date);
    }

    /**
     * Counts days to or from a date.
     */
    protected String getDDayStringFromDate(Date date) {
        Date current = new Date();
        long diff = (date.getTime() - current.getTime()) / 1000L;
        float days = diff / 86400.0f;

        // Future dates round up: 36 hours ahead gives D-2. Dates more than a day past are
        // truncated: 2.5 days ago gives D+2. Anything from a day ago up to now reads D-DAY.
        return days > 0 ? String.format("D-%s", (int)Math.ceil(days)) : days < -1 ? String.format("D+%s", (int)Math.abs(days)) : "D-DAY";
    }

    /**
     * Describes how long ago a date was.
     */
    protected String getAgoStringFromDate(Date date) {
        String dateString;

        final long MIN = 60L;
        final long HOUR = 60 * 60L;

        // The elapsed time is measured in whole seconds, and minutes and hours are derived from it
        // by integer division.
        long current = (new Date().getTime() - date.getTime()) / 1000L;
        long mins = current / MIN;
        long hours = current / HOUR;

        // Under an hour: 0 or 1 minute, and future dates, give the one-minute string; 5 minutes
        // gives the formatted minute string with 5.
        if (mins < 60L) {
            if (mins > 1L) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_minutes, "%d분 전");

                dateString = String.format(displayFormat, mins);
            }
            else {
                dateString = BKResources.getLocalizedString(R.string.label_ago_1_minute, "1분 전");
            }
        }
        else if (hours < 24L) {
            // Under a day: 150 minutes is 2 hours and gives the formatted hour string with 2,
            // while 60 to 119 minutes give the one-hour string.
            if (hours > 1L) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_hours, "%d시간 전");

                dateString = String.format(displayFormat, hours);
            }
            else {
                dateString = BKResources.getLocalizedString(R.string.label_ago_1_hour, "1시간 전");
            }
        }
        else {
            // Older dates are compared by calendar day against yesterday.
            Calendar dateCal = Calendar.getInstance();
            Calendar yesterdayCal = Calendar.getInstance();

            dateCal.setTime(date);
            // Yesterday is derived by calendar arithmetic, so month and year boundaries are
            // handled.
            yesterdayCal.add(Calendar.DATE, -1);

            int dateYear = dateCal.get(Calendar.YEAR);
            int dateMonth = dateCal.get(Calendar.MONTH) + 1;
            int dateDay = dateCal.get(Calendar.DAY_OF_MONTH);

            int yesterdayYear = yesterdayCal.get(Calendar.YEAR);
            int yesterdayMonth = yesterdayCal.get(Calendar.MONTH) + 1;
            int yesterdayDay = yesterdayCal.get(Calendar.DAY_OF_MONTH);

            // Yesterday's calendar date uses the yesterday pattern with a time.
            if (dateYear == yesterdayYear && dateMonth == yesterdayMonth && dateDay == yesterdayDay) {
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_yesterday, "어제 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
            else if (dateYear != yesterdayYear) {
                // A year different from yesterday's year gets the full pattern with the year.
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_years, "yyyy년 MM월 dd일 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
            else {
                // Other dates in the same year as yesterday show month, day and time.
                String displayFormat = BKResources.getLocalizedString(R.string.label_ago_days, "MM월 dd일 a hh:mm");
                dateString = getStringFromDate(date, displayFormat, Locale.getDefault());
            }
        }

        return dateString;
    }

    /**
     * Describes the time left until a date.
     */
    protected String getExpiryStringFromDate(Date endDate) {
        long diff = endDate.getTime() - System.currentTimeMillis();
        // Days, hours and minutes are each whole units of the same remaining time, truncated
        // toward zero.
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        int hours = (int) (diff / (1000 * 60 * 60));
        int minutes = (int) (diff / (1000 * 60));
        String dateString;

        // More than 3 whole days shows days, so 3 days and 23 hours falls through and shows 95
        // hours.
        if (days > 3) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_day, "%d일 남음");
            dateString = String.format(displayFormat, days);
        }
        else if (hours > 1) {
            // Two or more whole hours are shown as hours.
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_hour, "%d시간 남음");
            dateString = String.format(displayFormat, hours);
        } else if (hours == 1 && minutes > 30) {
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_hour, "%d시간 남음");
            dateString = String.format(displayFormat, 2);
        } else if (minutes > 0) {
            // Under an hour, whole minutes are shown.
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_min, "%d분 남음");
            dateString = String.format(displayFormat, minutes);
        } else if (diff > 0) {
            // Under a minute but not yet due, the label shows 1 minute.
            String displayFormat = BKResources.getLocalizedString(R.string.label_expiry_min, "%d분 남음");
            dateString = String.format(displayFormat, 1);
        } else {
            // Due or past shows the expired string.
            dateString = BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
        }

        return dateString;
    }

    protected String getPercentStringFromNumber(float value, int minDigits) {
        String numberString = "";

        return numberString;
    }

    /**
     * Formats a number with grouping and decimals.
     */
    protected String getDecimalFromNumber(float value, int minDigits) {
        // Groups thousands and keeps up to three decimals in the default locale: 1234.5678 becomes
        // 1,234.568.
        DecimalFormat formatter = new DecimalFormat("#,##0.###");

        return formatter.format(value);
    }

    protected String getCurrencyStringFromNumber(float value, Locale locale, int minDigits) {
        String numberString = "";

        return numberString;
    }

    /**
     * Reports offline, cellular or wifi.
     */
    protected String getNetworkStatus() {
        return !BKNetwork.isNetworkReachable() ? "offline" : (BKNetwork.isCellularNetwork() ? "cellular" : "wifi");
    }

    protected void didFireAction(String actionType, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // detail, page and popup actions without a display-unit parameter get this view's unit, so
        // the target opens in the context of the current page.
        if ((actionType.equals("detail") || actionType.equals("page") || actionType.equals("popup")) && mDisplayUnit != null && params.valueForProperty("display-unit") == null) {
            params.setValueForProperty("display-unit", mDisplayUnit.getIdentifier());
        }

        if (mDelegate != null) {
            mDelegate.storeViewDidFireAction(this, actionType, dispatcher, params);
        }
    }

    /**
     * Handles actions locally.
     */
    protected void performAction(String actionType, PapyrusActionParams params) {
        // Only reload is handled here. Other actions from scripts have no effect in this class.
        if (actionType.equals("reload")) {
            reloadData();
        }
    }

    protected void updateParamsForSelectedState(PapyrusActionParams params) {
        String newActionType = params.valueForProperty("action@selected");

        if (newActionType != null) {
            params.setValueForProperty("action", newActionType);
        }

        String newScriptName = params.valueForProperty("script@selected");

        if (newScriptName != null) {
            params.setValueForProperty("script", newScriptName);
        }

        // Every entry of params@selected is copied over the matching top-level property.
        HashMap<String, Object> newActionParams = params.paramsForProperty("params@selected");
        // Every value in params@selected must be a String, or the cast fails.
        for (String name: newActionParams.keySet()) {
            String value = (String)newActionParams.get(name);

            params.setValueForProperty(name, value);
        }
    }


    /***** StoreBaseViewExport Implementation *****/

    @Override
    public void scriptDidFireAction(BKScriptContext scriptContext, String actionType, HashMap<String, Object> actionParams) {
        // The script's action is handled on the main thread: only local actions run, followed by
        // close-popup and analytics. It is not forwarded to the delegate.
        final PapyrusDataActionParams params = new PapyrusDataActionParams(BKHashMap.safeDictionary(actionParams));

        BaseKit.performBlockOnMainThread(new Runnable(){
            public void run() {

                performAction(actionType, params);

                if (params.boolValueForProperty("close-popup", false)) {
                    dismissPopupView();
                }

                sendAnalyticsEventForParams(params);
            }
        });
    }

    @Override
    public PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext scriptContext, String identifier) {
        // Returns a bridge to the object view, or null when no view has that identifier.
        PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);

        return objectView != null ? new PapyrusObjectView.Bridge(scriptContext, objectView) : null;
    }

    @Override
    public Bridge scriptViewForIdentifier(BKScriptContext scriptContext, String identifier) {
        // Returns a bridge to a store view in this hierarchy, or null.
        StoreBaseView view = getStoreViewForIdentifier(identifier);

        return view != null ? new Bridge(scriptContext, view) : null;
    }

    @Override
    public Object scriptDataForKey(BKScriptContext scriptContext, String key, Object value) {
        // Reads or merges the display unit's data for scripts.
        HashMap<String, Object> newValue = null;

        // For display-unit, a map merges into the unit's data and returns null, while any other
        // value returns the data dictionary. Other keys always return null.
        if (key.equals("display-unit") && mDisplayUnit != null) {
            if (value instanceof HashMap) {
                mDisplayUnit.appendDataDict((HashMap<String, Object>) value);
            }
            else {
                newValue = mDisplayUnit.getDataDict();
            }
        }

        return newValue;
    }

    @Override
    public void scriptCallForName(final BKScriptContext scriptContext, final String name, final ArrayList<Object> arguments, final org.liquidplayer.javascript.JSValue callback) {
        // Lets one script context call a global function in this view's context.
        final BKScriptContext calleeContext = mDisappeared ? mScriptContext : getScriptContext();

        if (calleeContext != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    // The named global is looked up in this view's context when the queued
                    // operation runs.
                    org.liquidplayer.javascript.JSValue function = calleeContext.property(name);

                    if (function != null) {
                        // The caller's arguments are copied so the callback can be appended
                        // without changing the caller's list.
                        ArrayList<Object> newArguments = new ArrayList<>(arguments);

                        if (callback != null) {
                            // The wrapper ignores any arguments the callee passes, so the caller's
                            // callback is always called with none.
                            final BKScriptContext callerContext = scriptContext;

                            // Runs the caller's callback back on the caller's script context
                            org.liquidplayer.javascript.JSValue ownerCallback = new org.liquidplayer.javascript.JSFunction(calleeContext, "function") {
                                public void function() {
                                    Runnable bridgeOperation = new Runnable() {
                                        @Override
                                        public void run() {
                                            callerContext.callWithArguments(callback, null);
                                        }
                                    };

                                    callerContext.addOperation(bridgeOperation);
                                }
                            };

                            // The callback goes last, after the caller's arguments.
                            newArguments.add(ownerCallback);
                        }

                        calleeContext.callWithArguments(function, newArguments);
                    }
                }
            };

            // Queued on this view's context, so the call waits for work already queued there.
            calleeContext.addOperation(operation);
        }
    }


    /***** PapyrusSbmlView.Delegate Implementation *****/

    @Override
    public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // SBML delegate methods forward to this view's own lookups.
        return getRootViewController();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return getResourceLoader();
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        // The base class supplies no input handler.
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return isLandscape();
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        // The SBML view sees the same environment as the scripts.
        return getEnvironment();
    }

    ///////////////////// @protocol PapyrusSbmlView.Delegate /////////////////////

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, final PapyrusObjectHelper helper) {
        // A view is found in three steps: a cached view kept by reloadData, then the delegate's
        // factory, then the stock factory.
        PapyrusObjectView objectView = getCachedViewForObject(object, sbmlView);

        // The delegate's factory is tried only when no cached view matched.
        if (objectView == null && mDelegate != null) {
            objectView = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
        }

        // The stock factory covers every object the delegate did not build.
        if (objectView == null) {
            objectView = this.createViewForStockObject(object, sbmlView, helper);
        }

        // The rest wires the view into this store view by its class and type property. Most
        // data-bound views are registered only after an asynchronous store query returns, and only
        // if the view has not been destroyed by then.
        if (objectView instanceof StoreObjectView) {
            StoreObjectView subview = (StoreObjectView)objectView;

            // Nested store views are tracked so that refreshes, lookups and back presses reach
            // them.
            if (objectView instanceof PanesObjectView) {
                PanesObjectView panesView = (PanesObjectView)subview;
                mPanesViews.add(panesView);
                mStoreViews.add(panesView);
                objectView = panesView;
            }
            else if (objectView instanceof ShowcaseObjectView) {
                ShowcaseObjectView showcaseView = (ShowcaseObjectView)subview;
                mShowcaseViews.add(showcaseView);
                mStoreViews.add(showcaseView);
                objectView = showcaseView;
            }
            else {
                mStoreViews.add(subview);
                objectView = subview;
            }
        }
        else if (objectView instanceof PapyrusImageView) {
            // The image view's type property decides how it is bound.
            final PapyrusImageView imageView = (PapyrusImageView)objectView;
            final String type = imageView.valueForProperty("type");

            // An icon image loads the named app's icon.
            if (type.equals("icon")) {
                String appIdentifier = imageView.valueForProperty("app", null);

                if (appIdentifier != null) {
                    this.updateIconViewWithAppIdentifier(imageView, appIdentifier);
                }
            }
            else if (type.equals("cover")) {
                // A cover image loads the named cover.
                String coverIdentifier = imageView.valueForProperty("cover", null);

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(imageView, coverIdentifier);
                }

                // Each cover view replaces the default cover, so the last one created wins.
                this.setDefaultCoverView(imageView);
            }
            else if (type.endsWith("expired")) {
                // Expired images bind to a product when one is named, and to a membership
                // otherwise.
                final String productIdentifier = imageView.valueForProperty("product", null);

                if (productIdentifier != null) {
                    final boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!imageView.destroyed()) {
                                setExpiredViewForProductIdentifier(imageView, productIdentifier);
                                updateExpiredViewForProduct(imageView, product);
                            }
                        }
                    });
                }
                else {
                    // Membership-bound views are registered but not updated while the store is
                    // inquiring memberships.
                    final String membershipIdentifier = imageView.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!imageView.destroyed()) {
                                    setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredViewForMembership(imageView, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("reading-done")) {
                // A reading-done image is shown or hidden according to the item's reading state.
                final String itemIdentifier = imageView.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!imageView.destroyed()) {
                                setReadingDoneViewForItemIdentifier(imageView, itemIdentifier);
                                updateReadingDoneViewForItem(imageView, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("notice")) {
                // The catalog defaults to this view's catalog, and the mark is registered and
                // updated synchronously.
                String catalogIdentifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());

                if (catalogIdentifier != null) {
                    StoreCatalog catalog = this.getMainStore().getCatalogForIdentifier(catalogIdentifier);

                    this.setNoticeMarkForCatalogIdentifier(imageView, catalogIdentifier);
                    this.updateNoticeMarkForCatalog(imageView, catalog);
                }
            }
            else if (type.equals("profile")) {
                // A profile image is set once, if the cloud has one, and is not registered for
                // later refreshes.
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    imageView.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusPhotoView) {
            // Photo views follow the image-view rules for cover, expired, reading-done and profile
            // types.
            final PapyrusPhotoView photoView = (PapyrusPhotoView)objectView;
            // The type and cover are read from the object rather than the view.
            String type = object.valueForProperty("type");

            if (type.equals("cover")) {
                String coverIdentifier = object.valueForProperty("cover");

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(photoView, coverIdentifier);
                }

                this.setDefaultCoverView(photoView);
            }
            else if (type.endsWith("expired")) {
                String productIdentifier = photoView.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!photoView.destroyed()) {
                                setExpiredViewForProductIdentifier(photoView, productIdentifier);
                                updateExpiredViewForProduct(photoView, product);
                            }
                        }
                    });
                }
                else {
                    final String membershipIdentifier = photoView.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!photoView.destroyed()) {
                                    setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredViewForMembership(photoView, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("reading-done")) {
                String itemIdentifier = photoView.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!photoView.destroyed()) {
                                setReadingDoneViewForItemIdentifier(photoView, itemIdentifier);
                                updateReadingDoneViewForItem(photoView, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("profile")) {
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    photoView.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusButton) {
            // Buttons are bound by their type property.
            final PapyrusButton button = (PapyrusButton)objectView;
            String type = button.valueForProperty("type");

            // A cover button loads the named cover and becomes the default cover view.
            if (type.equals("cover")) {
                String coverIdentifier = button.valueForProperty("cover", null);

                if (coverIdentifier != null) {
                    this.updateCoverViewWithCoverIdentifier(button, coverIdentifier);
                }

                this.setDefaultCoverView(button);
            }
            else if (type.equals("purchase")) {
                // The product, pricing-product and reward-product identifiers are queried
                // together, so the refresh can resolve all three.
                final String productIdentifier = button.valueForProperty("product", null);

                if (productIdentifier != null) {
                    ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product", "reward-product"});
                    ArrayList<String> productIdentifiers = button.valuesForProperties(productProperties);
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);

                    this.getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            if (!button.destroyed()) {
                                setPurchaseButtonForProductIdentifier(button, productIdentifier);
                                updatePurchaseButtonForProduct(button, getMainStore().getProductForIdentifier(productIdentifier));
                            }
                        }
                    });

                    // A spinner is shown until the price arrives, but only when no fixed label is
                    // given.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("preview")) {
                // A preview button is registered and updated once its product has been queried.
                final String productIdentifier = button.valueForProperty("product", null);

                if (productIdentifier != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!button.destroyed()) {
                                setPreviewButtonForProductIdentifier(button, productIdentifier);
                                updatePreviewButtonForProduct(button, product);
                            }
                        }
                    });
                }
            }
            else if (type.equals("open")) {
                // An open button is registered and updated once its item has been queried.
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setOpenButtonForItemIdentifier(button, itemIdentifier);
                                updateOpenButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("update")) {
                // An update button is bound to an item.
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    // This item query passes true as its second argument, unlike the other item
                    // queries here.
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, true, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setUpdateButtonForItemIdentifier(button, itemIdentifier);
                                updateUpdateButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("download")) {
                // A download button binds to an item when one is named.
                String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setDownloadButtonForItemIdentifier(button, itemIdentifier);
                                updateDownloadButtonForItem(button, item);
                            }
                        }
                    });
                }
                else {
                    // Otherwise a named file is bound synchronously, keyed by its base path.
                    String filename = button.valueForProperty("filename", null);

                    if (filename != null) {
                        String basePath = this.getBasePathForObjectView(button);
                        StoreFile file = this.getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                        this.setDownloadButtonForFilename(button, filename, basePath);
                        this.updateDownloadButtonForFile(button, file);
                    }
                }
            }
            else if (type.equals("reading-progress")) {
                // A reading-progress button shows the item's reading progress.
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setReadingProgressButtonForItemIdentifier(button, itemIdentifier);
                                updateReadingProgressButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("reading-done")) {
                // A reading-done button is selected according to the item's reading state.
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setReadingDoneButtonForItemIdentifier(button, itemIdentifier);
                                updateReadingDoneButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("points")) {
                // A points button depends on the user's points covering a price.
                final String pointsIdentifier = button.valueForProperty("points", null);

                if (pointsIdentifier != null) {
                    final boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StorePoints points = (StorePoints)param;
                            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                            // Cached points info is used directly unless ignore-cache is set or
                            // there is none. Otherwise the store inquires the points first; either
                            // way the StorePoints from the first query is passed on.
                            if (pointsInfo != null && !ignoreCache) {
                                if (!button.destroyed()) {
                                    setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                    updatePointsButtonForPoints(button, points);
                                }
                            }
                            else {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    public void run(Object param) {
                                        if (!button.destroyed()) {
                                            setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                            updatePointsButtonForPoints(button, points);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            else if (type.equals("wishlist")) {
                // A wishlist button is disabled once its item is on the wishlist.
                final String itemIdentifier = button.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!button.destroyed()) {
                                setWishlistButtonForItemIdentifier(button, itemIdentifier);
                                updateWishlistButtonForItem(button, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("subscribe")) {
                // A subscribe button is bound to a membership.
                final String membershipIdentifier = button.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership)param;
                            // After the membership query, the product and pricing-product
                            // identifiers are queried before the button is bound.
                            ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"});
                            ArrayList<String> productIdentifiers = button.valuesForProperties(productProperties);
                            boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);

                            getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                                public void run(Object param) {
                                    if (!button.destroyed()) {
                                        setSubscribeButtonForMembershipIdentifier(button, membershipIdentifier);

                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeButtonForMembership(button, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // A spinner is shown until the price arrives, but only without a fixed label.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("play") || type.equals("pause")) {
                // Play and pause buttons are bound to a media URL.
                String filename = button.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String media = button.valueForProperty("media", "audio");

                    // Audio is looked up in Audios first, otherwise the same name in Records with
                    // its extension replaced by m4a, so a.wav becomes a.m4a.
                    if (media.equals("audio")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                        }

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(mediaPath));
                    }
                    else if (media.equals("video")) {
                        // Video is looked up in Videos first, otherwise the same name in Records
                        // with an mp4 extension.
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                        }

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(mediaPath));
                    }
                }
                else {
                    // Without a filename, the url property is used, and the button stays
                    // unregistered when it is absent.
                    Uri url = button.URLForProperty("url");

                    if (url != null) {
                        this.setMediaButtonForURL(button, url);
                    }
                }
            }
            else if (type.equals("record")) {
                // A record button is bound to a recording path.
                String filename = button.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String media = button.valueForProperty("media", "audio");

                    if (media.equals("audio")) {
                        // Recordings use the data path, not the resource path, with m4a for audio
                        // and mp4 for video.
                        String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                        recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                        recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(recordPath));
                    }
                    else if (media.equals("video")) {
                        String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                        recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                        recordPath = BKString.getStringByAppendingPathExtension(recordPath, "mp4");

                        this.setMediaButtonForURL(button, URLUtils.getFileURLWithPath(recordPath));
                    }
                }
                else {
                    Uri url = button.URLForProperty("url");

                    if (url != null) {
                        this.setMediaButtonForURL(button, url);
                    }
                }
            }
            else if (type.equals("bgm")) {
                // A bgm button starts in the current music state and is kept for
                // updateActionButtons.
                button.setSelected(this.isPlayingBGM());
                mActionButtons.add(button);
            }
            else if (type.equals("profile")) {
                // A profile button takes the cloud's profile image once, if there is one.
                if (this.getMainCloud().getProfileImage() != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getMainCloud().getProfileImage());
                    button.setImage(new PapyrusImage(bitmapDrawable, 1.0f));
                }
            }
        }
        else if (objectView instanceof PapyrusLabel) {
            // Labels are bound by their type property.
            PapyrusLabel label = (PapyrusLabel)objectView;
            String type = label.valueForProperty("type");

            // A price label is filled once its products have been queried.
            if (type.equals("price")) {
                final String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    // The product and pricing-product identifiers are queried together before the
                    // label is bound.
                    ArrayList<String> productProperties = BKArrayList.getArrayWithObjects(new String[]{"product", "pricing-product"});
                    ArrayList<String> productIdentifiers = label.valuesForProperties(productProperties);
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);

                    this.getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            if (!label.destroyed()) {
                                setPriceLabelForProductIdentifier(label, productIdentifier);
                                updatePriceLabelForProduct(label, getMainStore().getProductForIdentifier(productIdentifier));
                            }
                        }
                    });

                    // A spinner is shown until the price arrives, but only when the label has no
                    // text of its own.
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("download")) {
                // A download label binds to an item when one is named, and to a named file
                // otherwise.
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                setDownloadLabelForItemIdentifier(label, itemIdentifier);
                                updateDownloadLabelForItem(label, item);
                            }
                        }
                    });
                }
                else {
                    // The file path is resolved from the label's root-path and dir-path, as for
                    // download buttons.
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        String basePath = this.getBasePathForObjectView(objectView);
                        StoreFile file = this.getFileStorage().getFileForFilename(filename, basePath, mCatalog);

                        this.setDownloadLabelForFilename(label, filename, basePath);
                        this.updateDownloadLabelForFile(label, file);
                    }
                }
            }
            else if (type.equals("reading-progress")) {
                // A reading-progress label shows the item's reading progress.
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                setReadingProgressLabelForItemIdentifier(label, itemIdentifier);
                                updateReadingProgressLabelForItem(label, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("reading-done")) {
                // A reading-done label only controls visibility, so it is registered as a
                // reading-done view rather than a text label.
                String itemIdentifier = label.valueForProperty("item", null);

                if (itemIdentifier != null) {
                    this.getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        public void run(Object param) {
                            StoreItem item = (StoreItem)param;

                            if (!label.destroyed()) {
                                setReadingDoneViewForItemIdentifier(label, itemIdentifier);
                                updateReadingDoneViewForItem(label, item);
                            }
                        }
                    });
                }
            }
            else if (type.equals("purchased-date")) {
                // A purchased-date label is bound once its product has been queried.
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct) param;

                            if (!label.destroyed()) {
                                setPurchaseDateLabelForProductIdentifier(label, productIdentifier);
                                updatePurchaseDateLabelForProduct(label, product);
                            }
                        }
                    });
                }
            }
            else if (type.equals("subscribe-date")) {
                // A subscribe-date label is registered, but updated only when the store is not
                // inquiring memberships.
                String membershipIdentifier = label.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            StoreMembership membership = (StoreMembership)param;

                            if (!label.destroyed()) {
                                setSubscribeDateLabelForMembershipIdentifier(label, membershipIdentifier);

                                if (!getMainStore().isInquiringMemberships()) {
                                    updateSubscribeDateLabelForMembership(label, membership);
                                }
                            }
                        }
                    });
                }
            }
            else if (type.equals("expired-date")) {
                // An expired-date label binds to a product first and a membership otherwise.
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setExpiredDateLabelForProductIdentifier(label, productIdentifier);
                                updateExpiredDateLabelForProduct(label, product);
                            }
                        }
                    });
                }
                else {
                    String membershipIdentifier = label.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!label.destroyed()) {
                                    setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiredDateLabelForMembership(label, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("expiry")) {
                // An expiry label binds to a product first and a membership otherwise.
                String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setExpiryLabelForProductIdentifier(label, productIdentifier);
                                updateExpiryLabelForProduct(label, product);
                            }
                        }
                    });
                }
                else {
                    String membershipIdentifier = label.valueForProperty("membership", null);

                    if (membershipIdentifier != null) {
                        this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership)param;

                                if (!label.destroyed()) {
                                    setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);

                                    if (!getMainStore().isInquiringMemberships()) {
                                        updateExpiryLabelForMembership(label, membership);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            else if (type.equals("membership-number")) {
                // A membership-number label is updated only when the store is not inquiring
                // memberships.
                String membershipIdentifier = label.valueForProperty("membership", null);

                if (membershipIdentifier != null) {
                    this.getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        public void run(Object param) {
                            StoreMembership membership = (StoreMembership)param;

                            if (!label.destroyed()) {
                                setMembershipNumberLabelForMembershipIdentifier(label, membershipIdentifier);

                                if (!getMainStore().isInquiringMemberships()) {
                                    updateMembershipNumberLabelForMembership(label, membership);
                                }
                            }
                        }
                    });
                }
            }
            else if (type.equals("points")) {
                // A points label shows the amount a product grants.
                final String productIdentifier = label.valueForProperty("product", null);

                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        public void run(Object param) {
                            StoreProduct product = (StoreProduct)param;

                            if (!label.destroyed()) {
                                setPointsLabelForProductIdentifier(label, productIdentifier);

                                if (!getMainStore().isInquiringPoints()) {
                                    updatePointsLabelForProduct(label, product);
                                }
                            }
                        }
                    });

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }

                    // Marks the page as needing a points inquiry, reported through
                    // needsInquiringPoints.
                    mNeedsInquiringPoints = true;
                }
                else {
                    // Without a product, a points label shows a points pool's total instead.
                    final String pointsIdentifier = label.valueForProperty("points", null);

                    if (pointsIdentifier != null) {
                        final boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                        this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                            public void run(Object param) {
                                final StorePoints points = (StorePoints)param;
                                PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                                // Cached points info is used unless ignore-cache is set. Otherwise
                                // the store inquires first, as for points buttons.
                                if (pointsInfo != null && !ignoreCache) {
                                    setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                    updatePointsLabelForPoints(label, points);
                                }
                                else {
                                    getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                        public void run(Object param) {
                                            if (!label.destroyed()) {
                                                setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                                updatePointsLabelForPoints(label, points);
                                            }
                                        }
                                    });
                                }
                            }
                        });

                        if (label.valueForProperty("text", null) == null) {
                            label.startActivityIndicator();
                        }
                    }
                }
            }
            else if (type.equals("refill")) {
                // A refill label shows when a points pool refills, using the same cache rules as
                // points labels.
                final String pointsIdentifier = label.valueForProperty("points", null);

                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    this.getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        public void run(Object param) {
                            final StorePoints points = (StorePoints)param;
                            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);

                            if (pointsInfo != null && !ignoreCache) {
                                if (!label.destroyed()) {
                                    setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                    updateRefillLabelForPoints(label, points);
                                }
                            }
                            else {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    public void run(Object param) {
                                        if (!label.destroyed()) {
                                            setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                            updateRefillLabelForPoints(label, points);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
            }
            else if (type.equals("play")) {
                // A play label uses its url property first, and otherwise builds a file URL from
                // filename and media.
                Uri url = label.URLForProperty("url");

                if (url == null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");

                        // Video uses Videos, falling back to Records with mp4. Any media other
                        // than video is treated as audio, using Audios and falling back to Records
                        // with m4a.
                        if (media.equals("video")) {
                            String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                            if (mediaPath == null) {
                                mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                                mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                                mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                            }

                            url = URLUtils.getFileURLWithPath(mediaPath);
                        }
                        else {
                            String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                            if (mediaPath == null) {
                                mediaPath = resourceLoader.getResourcePathWithName(filename, "Records");
                                mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                                mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                            }

                            url = URLUtils.getFileURLWithPath(mediaPath);
                        }
                    }
                }

                if (url != null) {
                    this.setMediaLabelForURL(label, url);
                }
            }
            else if (type.equals("record")) {
                // A record label takes its URL the same way, but from the data path, without a
                // resource lookup.
                Uri url = label.URLForProperty("url");

                if (url == null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String filename = label.valueForProperty("filename", null);

                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");

                        if (media.equals("video")) {
                            String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                            recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                            recordPath = BKString.getStringByAppendingPathExtension(recordPath, "mp4");
                            url = URLUtils.getFileURLWithPath(recordPath);
                        }
                        else {
                            String recordPath = resourceLoader.getDataPathWithName(filename, "Records");
                            recordPath = BKString.getStringByDeletingPathExtension(recordPath);
                            recordPath = BKString.getStringByAppendingPathExtension(recordPath, "m4a");
                            url = URLUtils.getFileURLWithPath(recordPath);
                        }
                    }
                }

                if (url != null) {
                    this.setMediaLabelForURL(label, url);
                }
            }
            else if (type.equals("info")) {
                // An info label's subtype, or failing that its info-type, chooses what the label
                // shows.
                String subtype = label.valueForProperty("subtype", null);

                if (subtype == null) {
                    subtype = label.valueForProperty("info-type", null);
                }

                if (subtype != null) {
                    this.setInfoLabelForType(label, subtype);
                    this.updateInfoLabelForType(label, subtype);
                }
            }
            else if (type.equals("date")) {
                // A date label with its own text parses it once and shows the result. That label
                // is not registered, so updateDateLabels never refreshes it.
                String dateString = label.valueForProperty("text", null);

                if (dateString != null) {
                    // The source format defaults to an RFC 822 style pattern with weekday, day,
                    // month name, year, time and zone offset.
                    String format = label.valueForProperty("source-format", "EEE, d MMM yyyy HH:mm:ss Z");
                    Locale locale = label.localeForProperty("source-locale");
                    Date date = this.getDateFromString(dateString, format, locale);
                    this.updateDateLabel(label, date);
                }
                else {
                    // A date label without text is registered and shows the current time,
                    // refreshed by updateDateLabels.
                    this.setDateLabel(label);
                    this.updateDateLabel(label, new Date());
                }
            }
            else if (type.equals("time")) {
                // A time label shows its source's expire time and is registered for
                // updateTimeViews.
                String source = label.valueForProperty("source", null);

                if (source != null) {
                    double expireTime = this.getExpireTimeForTimeSource(source);
                    this.setTimeLabelForSource(label, source);
                    this.updateTimeLabel(label, expireTime);
                }
            }
            else if (type.equals("number")) {
                // The label's text is parsed as a float and formatted with a printf pattern: with
                // the default %f, 3.5 reads 3.500000.
                String number = label.valueForProperty("text", null);
                String format = label.formatForProperty("format", "%f");

                if (number != null) {
                    label.setText(String.format(format, BKString.getFloatValue(number)));
                }
            }
            else if (type.equals("percent")) {
                // Percent, decimal and currency labels put the formatted number in place of #_ in
                // their format.
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", BaseKit.NotFound);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getPercentStringFromNumber(BKString.getFloatValue(number), minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
            else if (type.equals("decimal")) {
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", BaseKit.NotFound);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getDecimalFromNumber(BKString.getFloatValue(number), minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
            else if (type.equals("currency")) {
                String number = label.valueForProperty("text", null);

                if (number != null) {
                    Locale locale = label.localeForProperty("locale");
                    int minimumFractionDigits = label.intValueForProperty("min-fraction-digits", BaseKit.NotFound);
                    String format = label.formatForProperty("format", "#_");
                    String value = this.getCurrencyStringFromNumber(BKString.getFloatValue(number), locale, minimumFractionDigits);
                    label.setText(format.replace("#_", value));
                }
            }
        }
        else if (objectView instanceof PapyrusCheckBox) {
            // Check boxes are bound by their type property.
            PapyrusCheckBox checkBox = (PapyrusCheckBox)objectView;
            String type = checkBox.valueForProperty("type");

            // A categorize check box is selected when the catalog reports the given categories for
            // the display unit.
            if (type.equals("categorize")) {
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");

                if (displayUnitIdentifier != null && categoryIdentifiers != null) {
                    checkBox.setSelected(mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, displayUnitIdentifier));
                }
            }
            else if (type.equals("display-unit")) {
                // A display-unit check box is selected when the catalog has that unit.
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);

                if (displayUnitIdentifier != null) {
                    checkBox.setSelected(mCatalog.hasDisplayUnitForIdentifier(displayUnitIdentifier));
                }
            }
        }
        else if (objectView instanceof PapyrusProgressView) {
            // Progress views are bound by their type property.
            PapyrusProgressView progressView = (PapyrusProgressView)objectView;
            String type = progressView.valueForProperty("type");

            // A play progress view is bound to a media URL.
            if (type.equals("play")) {
                String filename = progressView.valueForProperty("filename", null);

                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = this.getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");

                    if (media.equals("audio")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Audios");

                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getDataPathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "m4a");
                        }

                        this.setMediaProgressViewForURL(progressView, Uri.parse(String.format("file://%s", mediaPath)));
                    }
                    else if (media.equals("video")) {
                        String mediaPath = resourceLoader.getResourcePathWithName(filename, "Videos");

                        if (mediaPath == null) {
                            mediaPath = resourceLoader.getDataPathWithName(filename, "Records");
                            mediaPath = BKString.getStringByDeletingPathExtension(mediaPath);
                            mediaPath = BKString.getStringByAppendingPathExtension(mediaPath, "mp4");
                        }

                        this.setMediaProgressViewForURL(progressView, Uri.parse(String.format("file://%s", mediaPath)));
                    }
                }
                else {
                    // Without a filename, the url property is used.
                    Uri url = progressView.URLForProperty("url");

                    if (url != null) {
                        this.setMediaProgressViewForURL(progressView, url);
                    }
                }
            }
            else if (type.equals("record")) {
                // Noop.
            }
            else if (type.equals("time")) {
                // Noop.
            }
        }

        // Returns the view even when no branch above bound it.
        return objectView;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        // Every object view exists by now, so one refresh covers all views registered
        // synchronously; those bound by queries refresh themselves when their queries return.
        this.updateStatus();
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Lookups start from the topmost store view, so objects can address views in sibling store
        // views, and fall back to this view when there is no topmost one.
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewForIdentifier(identifier) : this.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        // Group lookups follow the same topmost-first rule.
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewsForGroup(group) : this.getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        // Owner lookups follow the same topmost-first rule.
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewsForOwner(owner) : this.getObjectViewsForOwner(owner);
    }

    /**
     * The base class keeps no input marks.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, final PapyrusActionParams params) {
        // Entries of the params property are lifted into top-level properties. Every value must be
        // a String.
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }

        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        // Actions fired this way have no source control, so the dispatcher rectangle is empty.
        dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));

        if (action != null) {
            // The action fires 10 ms later; close-popup is read from the same params.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run () {
                    didFireAction(action, dispatcher, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }

        // The post-action fires with post-params and reads close-popup from them.
        final String postAction = params.valueForProperty("post-action");
        // ignore-post-action suppresses the post-action entirely.
        boolean ignorePostAction = params.boolValueForProperty("ignore-post-action", false);
        if (postAction != null && ignorePostAction == false) {
            HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run () {
                    didFireAction(postAction, dispatcher, postParams);
                    if (postParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, final String script, String formIdentifier) {
        // The script runs only when the form, if any, validates, and the form data becomes its
        // argument.
        if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
            final HashMap formData = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    performScript(script, formData);
                }
            };
            // Queued through the delegate, so nothing runs without one.
            this.addOperation(operation);
        }
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        // The button's own object supplies the parameters.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(button.getObject());
        // Entries of the params property are lifted into top-level properties. Every value must be
        // a String.
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }
        // A selected button swaps in its @selected action, script and params first.
        if (button.isSelected()) {
            this.updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        // The dispatcher is anchored at the button's frame.
        dispatcher.setRect(button.getFrame());

        // Action and post-action fire after 10 ms delays, while scripts go through operation
        // queues. The relative order of actions and scripts therefore depends on those queues.
        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        // Analytics are sent at once, before any delayed action fires.
        this.sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        // A check box uses the same flow as a button, with its own frame and selected state.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }
        if (checkBox.isSelected()) {
            this.updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(checkBox.getFrame());

        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        this.sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        // A control state change uses the same flow, without the @selected swap.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(control.getObject());
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(control.getFrame());

        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        this.sendAnalyticsEventForParams(params);
    }

    /**
     * Quiz answers and pairings need no handling in this base class.
     */
    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean rightAnswer) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    /**
     * Null without a delegate.
     */
    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        return mDelegate != null ? mDelegate.getFullscreenViewForStoreView(this) : null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // The state is stored in the catalog under the view's state key, so it can be restored
        // into a view built later with the same key.
        String stateKey = objectView.getStateKey();
        if (stateKey != null) {
            HashMap<String, Object> stateParams = objectView.getStateParams();
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, stateKey);
            }
        }
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Restores only when the view has a state key and the catalog holds saved state for it.
        String stateKey = objectView.getStateKey();
        if (stateKey != null) {
            HashMap<String, Object> stateParams = mCatalog.getStateParamsForIdentifier(stateKey);
            if (stateParams != null) {
                objectView.setStateParams(stateParams);
            }
        }
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // Moves the view into the topmost content view.
        StoreBaseView topmostView = this.getTopmostContentView();
        if (topmostView != null) {
            // The frame is converted into the topmost view's coordinates before reparenting, so
            // the view stays in the same place on screen.
            objectView.setFrame(BKView.convertRect(objectView.getFrame(), (View) objectView.getParent(), topmostView));
            topmostView.addView(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        this.freezeWithMessage(message);
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        this.unfreeze();
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        this.addOperation(operation);
    }

    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
        // Each pane is sized to the panes view's pane size and shares this view's delegate and
        // layout.
        final PanesPaneView paneView = new PanesPaneView(this.getContext(), new Rect(panesView.getPaneSize()));
        // The pane's owner is the panes view, so it borrows that view's resource loader.
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);
        // An unextended unit is assigned only after its extension finishes; an extended one is
        // assigned at once.
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit paneUnit = displayUnit;
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    paneView.setDisplayUnit(paneUnit, panesView.getCatalog());
                    // The pane appears only if it is already attached when the extension finishes.
                    if (paneView.getParent() != null)
                        paneView.didAppear();
                }
            });
        } else {
            // A null unit also takes this path.
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }
        return paneView;
    }

    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
        // Navibar cells follow the same extend-then-assign pattern as panes, sized to the navibar
        // cell size.
        final PanesNavibarViewCell cell = new PanesNavibarViewCell(this.getContext(), new Rect(panesView.getNavibarCellSize()));
        cell.setDelegate(mDelegate);
        cell.setOwner(panesView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit cellUnit = displayUnit;
            cell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    cell.setDisplayUnit(cellUnit, panesView.getCatalog());
                    if (cell.getParent() != null) {
                        cell.didAppear();
                    }
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, panesView.getCatalog());
        }
        return cell;
    }

    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        // The header starts at the panes view's size. A set header width or height replaces that
        // dimension, and sizeToFit runs only when neither is set.
        final PanesHeaderView headerView = new PanesHeaderView(this.getContext(), panesView.getBounds());
        Size headerSize = panesView.getBounds().size();
        if (panesView.getHeaderWidth() > 0.0f) {
            headerSize.width = panesView.getHeaderWidth();
        }
        if (panesView.getHeaderHeight() > 0.0f) {
            headerSize.height = panesView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit headerUnit = displayUnit;
            headerView.extendDisplayUnit(headerUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    headerView.setDisplayUnit(headerUnit, panesView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    // Sizing happens after the unit is assigned, so the header fits its content.
                    if (panesView.getHeaderWidth() == 0.0f && panesView.getHeaderHeight() == 0.0f) {
                        headerView.sizeToFit();
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            // An already extended header is sized at once.
            if (panesView.getHeaderWidth() == 0.0f && panesView.getHeaderHeight() == 0.0f) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        // The toolbar takes the panes view's width. Its height is the set toolbar height, or is
        // fitted when none is set.
        final PanesToolbarView toolbarView = new PanesToolbarView(this.getContext(), panesView.getBounds());
        Size headerSize = panesView.getBounds().size();
        if (panesView.getToolbarHeight() > 0.0) {
            headerSize.height = panesView.getToolbarHeight();
        }
        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit toolbarUnit = displayUnit;
            toolbarView.extendDisplayUnit(toolbarUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    toolbarView.setDisplayUnit(toolbarUnit, panesView.getCatalog());
                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    if (panesView.getToolbarHeight() == 0.0) {
                        toolbarView.sizeToFit();
                    }
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            // An already extended toolbar appears at once, without the attached check used after
            // an extension.
            toolbarView.didAppear();
            if (panesView.getToolbarHeight() == 0.0) {
                toolbarView.sizeToFit();
            }
        }
        return toolbarView;
    }

    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // The pane is told it appeared for its owner, and then the delegate is told.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didAppearForOwner();
        }
        // The delegate is told about the pane by index.
        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, DisplayUnit displayUnit) {
        // Banner pages fill the banner's bounds and follow the same extend-then-assign pattern.
        final BannerPageView pageView = new BannerPageView(this.getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit pageUnit = displayUnit;
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    pageView.setDisplayUnit(pageUnit, bannerView.getCatalog());
                    if (pageView.getParent() != null) {
                        pageView.didAppear();
                    }
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }
        return pageView;
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        // The page is told it appeared for its owner; no delegate call is made.
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearForOwner();
        }
    }

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index) {
        // The cell class and size are chosen per index by the showcase.
        Class cellClass = showcaseView.getClassForCellAtIndex(index);
        Size cellSize = showcaseView.getSizeForCellAtIndex(index);
        final ShowcaseViewCell cell = ShowcaseViewCell.createViewForClass(cellClass, this.getContext(), cellSize);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        // The background color comes from the showcase per index.
        cell.setBackground(showcaseView.getBackgroundColorForCellAtIndex(index));
        // The showcase's expiry-label setting is passed down to each cell.
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        if (displayUnit != null) {
            // Selection and focus are set before any content is loaded, and selectable units also
            // get the showcase's selected color.
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        // The extension runs only for showcases that extend data.
        if (displayUnit != null && showcaseView.extendsData()) {
            if (displayUnit.isExtended() == false) {
                final DisplayUnit cellUnit = displayUnit;
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // The cell drops its earlier content before the extended unit is assigned.
                        cell.didDisappear();
                        cell.setDisplayUnit(cellUnit, showcaseView.getCatalog());
                    }
                });
            } else {
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            }
            // While the extension is still pending, a transient unit gives the cell a catalog.
            if (cell.getCatalog() == null) {
                cell.setDisplayUnit(DisplayUnit.getTransient(), showcaseView.getCatalog());
            }
        }
        // This covers showcases that do not extend data, and a null unit.
        if (cell.getCatalog() == null) {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return cell;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        // The header starts at the showcase's size. A set header width or height replaces that
        // dimension, and it is fitted when neither is set.
        final ShowcaseHeaderView headerView = new ShowcaseHeaderView(this.getContext(), showcaseView.getBounds());
        Size headerSize = showcaseView.getBounds().size();
        if (showcaseView.getHeaderWidth() > 0.0f) {
            headerSize.width = showcaseView.getHeaderWidth();
        }
        if (showcaseView.getHeaderHeight() > 0.0f) {
            headerSize.height = showcaseView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit headerUnit = displayUnit;
            headerView.extendDisplayUnit(headerUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    headerView.setDisplayUnit(headerUnit, showcaseView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    // After an asynchronous fit, the showcase re-lays out if the header is
                    // attached, so the new height is used.
                    if (showcaseView.getHeaderWidth() == 0.0f && showcaseView.getHeaderHeight() == 0.0f) {
                        headerView.sizeToFit();
                        if (headerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0.0f && showcaseView.getHeaderHeight() == 0.0f) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        // Footers use the same sizing and re-layout rules as showcase headers, with the footer
        // width and height.
        final ShowcaseFooterView footerView = new ShowcaseFooterView(this.getContext(), showcaseView.getBounds());
        Size footerSize = showcaseView.getBounds().size();
        if (showcaseView.getFooterWidth() > 0.0f) {
            footerSize.width = showcaseView.getFooterWidth();
        }
        if (showcaseView.getFooterHeight() > 0.0f) {
            footerSize.height = showcaseView.getFooterHeight();
        }
        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(footerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit footerUnit = displayUnit;
            footerView.extendDisplayUnit(footerUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    footerView.setDisplayUnit(footerUnit, showcaseView.getCatalog());
                    if (footerView.getParent() != null) {
                        footerView.didAppear();
                    }
                    if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f) {
                        footerView.sizeToFit();
                        if (footerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f) {
                footerView.sizeToFit();
            }
        }
        return footerView;
    }

	/**
	 * Everything the store view needs from its host: services and storages, orientation, the
	 * environment and template additions, purchase checks, media and time queries, and the
	 * requests the view sends up. It also receives scroll events forwarded from nested scroll
	 * views.
	 */
	public interface Delegate extends BKScrollView.Delegate {

		/**
		 * These two return the outermost store view and content view, which lookups and resource
		 * loading defer to.
		 */
		public StoreBaseView			getTopmostStoreViewForStoreView(StoreBaseView storeView);
		public StoreBaseView			getTopmostContentViewForStoreView(StoreBaseView storeView);

		/**
		 * getRootViewController falls back to the global controller without this.
		 */
		public BKViewController 		getRootViewControllerForStoreView(StoreBaseView storeView);

		/**
		 * The containing subview name feeds module loader resolution.
		 */
		public StoreCatalogBaseView 	getContainingCatalogViewForStoreView(StoreBaseView storeView);
		public String 					getContainingSubViewForStoreView(StoreBaseView storeView);

		/**
		 * Returned to the SBML view when an object wants to go full screen.
		 */
		public ViewGroup 				getFullscreenViewForStoreView(StoreBaseView storeView);

		/**
		 * The settings, storage and reading services below back this view's getters.
		 */
		public AppSettings 				getAppSettingsForStoreView(StoreBaseView storeView);
		public UserSettings 			getUserSettingsForStoreView(StoreBaseView storeView);
		public SharedPreferences		getUserDefaultsForStoreView(StoreBaseView storeView);

		public BookcaseStorage 			getBookcaseStorageForStoreView(StoreBaseView storeView);
		public MyBooksStorage	 		getBooksStorageForStoreView(StoreBaseView storeView);
		public PackageStorage 			getPackageStorageForStoreView(StoreBaseView storeView);
		public StoreFileStorage 		getFileStorageForStoreView(StoreBaseView storeView);

		public ReadingHistory 			getReadingHistoryForStoreView(StoreBaseView storeView);
		public ReadingSeries 			getReadingSeriesForStoreView(StoreBaseView storeView);
		public ReadingNoteList 			getReadingNotesForStoreView(StoreBaseView storeView);
		public RecentBookList 			getRecentBooksForStoreView(StoreBaseView storeView);

		public ArticleStore 			getArticleStoreForStoreView(StoreBaseView storeView);
		public PlaylistStorage 			getPlaylistStorageForStoreView(StoreBaseView storeView);
		public WishList 				getWishListForStoreView(StoreBaseView storeView);

		/**
		 * The main services are reached only through these calls.
		 */
		public MainCloud 				getMainCloudForStoreView(StoreBaseView storeView);
		public MainTracker 				getMainTrackerForStoreView(StoreBaseView storeView);
		public MainAnalytics 			getMainAnalyticsForStoreView(StoreBaseView storeView);
		public MainStore 				getMainStoreForStoreView(StoreBaseView storeView);

		/**
		 * The script runtime creates this view's contexts.
		 */
		public BKScriptRuntime 			getScriptRuntimeForStoreView(StoreBaseView storeView);

		/**
		 * Null lets the host app identifier be used instead.
		 */
		public String 					getAppIDForStoreView(StoreBaseView storeView);
		/**
		 * These two maps are merged over this view's own template variables and environment
		 * entries.
		 */
		public HashMap<String,String>	getTemplateVariablesForStoreView(StoreBaseView storeView);
		public HashMap<String,String>	getEnvironmentForStoreView(StoreBaseView storeView);

		/**
		 * Drives the selected state of bgm buttons.
		 */
		public boolean					isPlayingBGMForStoreView(StoreBaseView storeView);

		/**
		 * Decides the ORIENTATION environment entry.
		 */
		public boolean					storeViewIsLandscape(StoreBaseView storeView);

		/**
		 * Called after the pane has been told it appeared.
		 */
		public void						storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

		/**
		 * Requested by close-popup actions.
		 */
		public void 					storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
		public void 					storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);

		/**
		 * The request to update the catalog view, sent by updateCatalogView.
		 */
		public void 					storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);
		/**
		 * Reported for each nested view that reloads when it appears.
		 */
		public void 					storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView subview);
		public void 					storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView subview);

		/**
		 * Freeze requests carry a message for the host to display.
		 */
		public void 					storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
		public void 					storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
		/**
		 * Receives every action fired from this page, after any display-unit parameter has been
		 * filled in.
		 */
		public void 					storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher storeDispatcher, PapyrusActionParams params);
		/**
		 * Runs queued operations such as script calls. Without a delegate they never run.
		 */
		public void 					storeViewAddOperation(StoreBaseView storeView, Runnable op);

		/**
		 * The expire time is read as seconds, since updateTimeLabel multiplies it by 1000.
		 */
		public double					storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);
		public double					storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

		/**
		 * The purchase checks let the host replace the store's own answers.
		 */
		public boolean 					storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);
		/**
		 * The boolean is the allowsExpiry flag passed by the callers in this class.
		 */
		public boolean 					storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem product, boolean noContents);
		public boolean 					storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean noContents);
		/**
		 * Used by the purchase button to decide between opening and downloading.
		 */
		public StoreProduct 			storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem containedItem);

		/**
		 * The media checks receive no store view, only the URL and media kind.
		 */
		public boolean 					storeViewIsRecordingURLForMedia(Uri url, String mediaRef);

		public boolean 					storeViewIsPlayingURLForMedia(Uri url, String mediaRef);

		public boolean 					storeViewCanPlayWithURLForMedia(Uri url, String mediaRef);

		/**
		 * The second factory tried when no cached view matched.
		 */
		public PapyrusObjectView 		storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper);
}

	/**
	 * Methods a script sees on the view bridge.
	 */
	public interface Export {

		/**
		 * Fires an action with a data dictionary.
		 */
		void 						action(String action, JSValue dataDict);
		/**
		 * Returns a bridge to an object view by identifier.
		 */
		PapyrusObjectView.Bridge 	object(String viewID);
		/**
		 * Returns a bridge to a store view by identifier.
		 */
		Bridge 						view(String viewID);

		/**
		 * Reads or merges display-unit data.
		 */
		Object 						data(String key, JSValue value);
		/**
		 * Calls a function in another context, optionally with a callback.
		 */
		void 						call(String method, JSValue args, JSValue callback);
}

	/**
	 * JavaScript object backed by a store view. After deactivate every method becomes a no-op
	 * returning null, so scripts that outlive the view cannot reach it.
	 */
	public static class Bridge extends JSObject implements Export {

		/**
		 * The store view every call is forwarded to.
		 */
		private StoreBaseView	mStoreView;
		/**
		 * Guarded by the bridge's own monitor, as are all forwarded calls.
		 */
		private boolean			mActivated;

		/**
		 * A bridge starts active.
		 */
		public Bridge(BKScriptContext ctx, StoreBaseView storeView) throws JSException {
			super(ctx, Export.class);
			mStoreView = storeView;
			mActivated = true;
		}

		/**
		 * Waits for any forwarded call in progress, since both take the same monitor.
		 */
		public void deactivate() {
			synchronized (this) {
				mActivated = false;
			}
		}

		/**
		 * The data value is converted to a map and the call is forwarded with the bridge's
		 * context.
		 */
		@Override
		public void action(String action, JSValue dataDict) {
			synchronized (this) {
				if (mActivated) {
					mStoreView.scriptDidFireAction((BKScriptContext)context,
												   action,
												   toDictionary(dataDict));
				}
			}
		}

		/**
		 * Returns null once the bridge is deactivated.
		 */
		@Override
		public PapyrusObjectView.Bridge object(String viewID) {
			synchronized (this) {
				return (mActivated ? mStoreView.scriptObjectForIdentifier((BKScriptContext)context, viewID) : null);
			}
		}

		/**
		 * Returns null once the bridge is deactivated.
		 */
		@Override
		public Bridge view(String viewID) {
			synchronized (this) {
				return (mActivated ? mStoreView.scriptViewForIdentifier((BKScriptContext)context, viewID) : null);
			}
		}

		/**
		 * The value is converted to a native object before being forwarded.
		 */
		@Override
		public Object data(String key, JSValue value) {
			synchronized (this) {
				return (mActivated ?
						mStoreView.scriptDataForKey(
														(BKScriptContext)context,
														key,
														toNative(value)
													) : null);
			}
		}

		/**
		 * The arguments are converted to a list. The callback is passed on unchanged, to be called
		 * back in the caller's context.
		 */
		@Override
		public void call(String method, JSValue args, JSValue callback) {
			synchronized (this) {
				if (mActivated) {
					mStoreView.scriptCallForName(
														(BKScriptContext)context,
														method,
														toArray(args),
														callback
													);
				}
			}
		}

		/**
		 * Null values are passed through as null to each converter.
		 */
		private HashMap<String, Object> toDictionary(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toDictionary(jsValue) : null);
		}

		/**
		 * Null values are passed through as null.
		 */
		private ArrayList<Object> toArray(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toArray(jsValue) : null);
		}

		/**
		 * Null values are passed through as null.
		 */
		private Object toNative(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toNative(jsValue) : null);
		}
}

	@Override
	public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

		// Showcase toolbars take the showcase's width, with the set toolbar height or a fitted
		// one.
		ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(this.getContext(), objView.getBounds());
		Size size = objView.getBounds().size();
		// A positive toolbar height replaces the bounds height.
		if (objView.getToolbarHeight() > 0) {
			size.height = objView.getToolbarHeight();
		}

		toolbarView.setDelegate(mDelegate);
		toolbarView.setOwner(objView);
		toolbarView.setLayout(mLayout);
		toolbarView.setFrame(new Rect(size));

		// An unextended unit is assigned after extension, and the showcase then re-lays out if the
		// toolbar's fitted size changed while attached.
		if (displayUnit != null && !displayUnit.isExtended()) {
			toolbarView.extendDisplayUnit(
												displayUnit,
												objView.getCatalog(),
												new RunBlock() {
													@Override
													public void run(Object object) {
														toolbarView.setDisplayUnit(displayUnit, objView.getCatalog());
														if (toolbarView.getParent() != null) {
															toolbarView.didAppear();
														}
														// The fit and re-layout happen only when no toolbar
														// height is set.
														if (objView.getToolbarHeight() == 0) {
															toolbarView.sizeToFit();
															if (toolbarView.getParent() != null) {
																objView.updateLayout();
															}
														}
													}
												}
											);
		}
		else {
			// An already extended toolbar is assigned at once and fitted when no height is set.
			toolbarView.setDisplayUnit(displayUnit, objView.getCatalog());
			if (objView.getToolbarHeight() == 0) {
				toolbarView.sizeToFit();
			}
		}

		return toolbarView;
	}

	@Override
	public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

		// The empty view fills the showcase's bounds.
		ShowcaseEmptyView emptyView = new ShowcaseEmptyView(this.getContext(), objView.getBounds());

		emptyView.setDelegate(mDelegate);
		emptyView.setOwner(objView);
		emptyView.setLayout(mLayout);

		// After extension, an empty view without valid content is removed before it could appear.
		if (displayUnit != null && !displayUnit.isExtended()) {
			emptyView.extendDisplayUnit(
												displayUnit,
												objView.getCatalog(),
												new RunBlock() {
													@Override
													public void run(Object object) {
														emptyView.setDisplayUnit(displayUnit, objView.getCatalog());
														// Only the extension path checks content; an already
														// extended view is assigned and kept.
														if (emptyView.hasValidContents() == false) {
															emptyView.removeFromSuperview();
														}
														if (emptyView.getParent() != null) {
															emptyView.didAppear();
														}
													}
												}
											);
		}
		else {
			// An already extended or null unit is assigned at once.
			emptyView.setDisplayUnit(displayUnit, objView.getCatalog());
		}

		return emptyView;
	}

	@Override
	public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

		// The search intro view fills the showcase's bounds.
		ShowcaseSearchIntroView introView = new ShowcaseSearchIntroView(this.getContext(), objView.getBounds());

		introView.setDelegate(mDelegate);
		introView.setOwner(objView);
		introView.setLayout(mLayout);

		if (displayUnit != null && !displayUnit.isExtended()) {
			introView.extendDisplayUnit(
												displayUnit,
												objView.getCatalog(),
												new RunBlock() {
													@Override
													public void run(Object object) {
														introView.setDisplayUnit(displayUnit, objView.getCatalog());
														// A search intro without valid content is removed
														// and the showcase toolbar is shown in its place.
														if (introView.hasValidContents() == false) {
															introView.removeFromSuperview();
															// The toolbar is shown only when the intro view is
															// removed.
															objView.setToolbarHidden(false);
														}
														if (introView.getParent() != null) {
															introView.didAppear();
														}
													}
												}
											);
		}
		else {
			introView.setDisplayUnit(displayUnit, objView.getCatalog());
		}

		return introView;
	}

	/**
	 * Selection needs no handling in this base class.
	 */
	@Override
	public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView objView, int index) {

	}

	@Override
	public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {

	}

	@Override
	public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView objView, final int index) {

		// Cells that load lazily or extend data defer their didAppear until their extension
		// finishes. schedulePostExtendHandler runs it at once when no extension is pending.
		if (objView.loadsImmediately() == false || objView.extendsData()) {
			final ShowcaseViewCell cell = objView.getViewForCellAtIndex(index);
			// The cell at the index is assumed to exist while it is about to be displayed.
			cell.schedulePostExtendHandler(
												new RunBlock() {
													@Override
													public void run(Object object) {
														cell.didAppear();
													}
												}
											);
		}
	}

	@Override
	public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView objView, final ShowcaseViewCell cell, final DisplayUnit displayUnit) {

		// Selection, focus and the selected color are re-applied before the content reloads.
		if (displayUnit != null) {
			cell.setSelected(objView.isSelectedCellForDisplayUnit(cell, displayUnit));
			cell.setFocused(objView.isFocusedCellForDisplayUnit(cell, displayUnit));
			if (displayUnit.selectable()) {
				cell.setSelectedColor(objView.getSelectedColor());
			}
		}

		// Each path below reloads the cell as didDisappear, setDisplayUnit, didAppear, extending
		// the unit first when the showcase extends data and the unit is not yet extended.
		if (displayUnit != null && objView.extendsData()) {

			if (!displayUnit.isExtended()) {
				cell.extendDisplayUnit(
											displayUnit,
											objView.getCatalog(),
											new RunBlock() {
												@Override
												public void run(Object object) {
													// The reload waits until the extension has finished.
													cell.didDisappear();
													cell.setDisplayUnit(displayUnit, objView.getCatalog());
													cell.didAppear();
												}
											}
										);
			}
			else {
				cell.didDisappear();
				cell.setDisplayUnit(displayUnit, objView.getCatalog());
				cell.didAppear();
			}
		}
		else {
			// Showcases that do not extend data, and null units, reload immediately.
			cell.didDisappear();
			cell.setDisplayUnit(displayUnit, objView.getCatalog());
			cell.didAppear();
		}
	}

	@Override
	public CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView objView, DisplayUnit displayUnit, int pageIndex) {

		// Card pages fill the card view's bounds and carry their page index.
		CardPageView pageView = new CardPageView(this.getContext(), objView.getBounds());

		// Uses getDelegate rather than the field directly; they hold the same value.
		pageView.setDelegate(this.getDelegate());
		pageView.setOwner(objView);
		pageView.setLayout(mLayout);
		pageView.setIndex(pageIndex);

		if (displayUnit != null && !displayUnit.isExtended()) {
			pageView.extendDisplayUnit(
										displayUnit,
										objView.getCatalog(),
										new RunBlock() {
											@Override
											public void run(Object object) {
												pageView.setDisplayUnit(displayUnit, objView.getCatalog());
												if (pageView.getParent() != null) {
													pageView.didAppear();
												}
											}
										}
									);
		}
		else {
			pageView.setDisplayUnit(displayUnit, objView.getCatalog());
		}

		return pageView;
	}

	@Override
	public void cardViewDidAppearPageAtIndex(CardObjectView objView, int index) {

		// The page is told it appeared for its owner; no delegate call is made.
		CardPageView pageView = objView.getViewForPageAtIndex(index);
		if (pageView != null) {
			pageView.didAppearForOwner();
		}
	}

	@Override
	public StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView objView, DisplayUnit displayUnit) {

		// Cells fill the cell view's bounds and follow the extend-then-assign pattern.
		StoreViewCell cell = new StoreViewCell(this.getContext(), objView.getBounds());

		cell.setDelegate(this.getDelegate());
		cell.setOwner(objView);
		cell.setLayout(mLayout);

		if (displayUnit != null && !displayUnit.isExtended()) {
			cell.extendDisplayUnit(
										displayUnit,
										objView.getCatalog(),
										new RunBlock() {
											@Override
											public void run(Object object) {
												cell.setDisplayUnit(displayUnit, objView.getCatalog());
												if (cell.getParent() != null) {
													cell.didAppear();
												}
											}
										}
									);
		}
		else {
			cell.setDisplayUnit(displayUnit, objView.getCatalog());
		}

		return cell;
	}

	/**
	 * Cell selection needs no handling in this base class.
	 */
	@Override
	public void cellViewDidSelectCell(CellObjectView objView) {

	}

	@Override
	public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView objView, StoreCatalog catalog) {

		// Widgets get a catalog rather than a display unit, so no extension happens here.
		StoreWidgetView widget = new StoreWidgetView(this.getContext(), objView.getBounds());

		widget.setDelegate(this.getDelegate());
		widget.setOwner(objView);
		widget.setLayout(mLayout);
		widget.setCatalog(catalog);

		return widget;
	}

	/**
	 * The scroll events below are forwarded to the delegate when one is set.
	 */
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
		if (mDelegate != null) {
			mDelegate.scrollViewDidScroll(scrollView);
		}
	}

	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
		if (mDelegate != null) {
			mDelegate.scrollViewWillBeginDragging(scrollView);
		}
	}

	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
		if (mDelegate != null) {
			mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
		}
	}

	@Override
	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
		if (mDelegate != null) {
			mDelegate.scrollViewWillBeginDeceleration(scrollView);
		}
	}

	@Override
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
		if (mDelegate != null) {
			mDelegate.scrollViewDidEndDecelerating(scrollView);
		}
	}

	@Override
	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
		if (mDelegate != null) {
			mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
		}
	}

	/**
	 * This view offers no zoom target, so the zoom callbacks below are not acted on.
	 */
	@Override
	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}

	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) {

	}

	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View target) {

	}

	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View target, float scale) {

	}

	/**
	 * Releases the view.
	 */
	@Override
	public void release() {
		// The base view is released first, then the download timer is stopped.
		super.release();

		if (mDownloadingTimer != null) {
			stopDownloadingTimer();
		}

		// Set last, so any extension still in flight marks its unit extended but runs no handlers
		// on a released view.
		mCancelExtending = true;
	}
}
