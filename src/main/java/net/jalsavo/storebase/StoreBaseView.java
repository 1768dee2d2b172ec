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

//============================================================
// StoreBaseView
//============================================================

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {

	//============================================================
	// Attributes
	//============================================================

	protected Delegate mDelegate;
	protected PapyrusResourceLoader mResourceLoader;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
	protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;
	protected HashMap<String, ArrayList<PapyrusLabel>> mInfosDict;
	protected ArrayList<PapyrusLabel> mDateLabels;
	protected HashMap<PapyrusLabel, Date> mDatesDict;
	protected HashMap<PapyrusLabel, HashMap<String, Object>> mTimersDict;
	private ArrayList<PanesObjectView> mPanesViews;
	private ArrayList<StoreObjectView> mStoreViews;
	private ArrayList<ShowcaseObjectView> mShowcaseViews;
	protected ArrayList<PapyrusButton> mActionButtons;
	protected RunBlock mPostExtendHandler;
	private boolean mExpiryLabelsHidden;
	protected boolean mCancelExtending;
	protected boolean mDisappeared;
	protected View mDefaultCoverView;
	private DisplayUnit mDisplayUnit;
	private StoreCatalog mCatalog;
	private String mLayout;
	protected BKScriptContext mScriptContext;
	protected Timer mDownloadingTimer;
	protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
	protected StoreItem mDownloadingItem;
	protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
	protected StoreFile mDownloadingFile;
	protected boolean mNeedsInquiringPoints;
	protected boolean mExtendingDisplayUnit;
	protected ArrayList<PapyrusObject> mObjectCache;
	protected BKTimeProfile mStatsProfile;
	protected BKLabel mStatsLabel;
	protected BKGeometry.BKGravity mStatsGravity;
	protected boolean mInvertsStats;

	//============================================================
	// Static
	//============================================================

	public static StoreBaseView getStoreViewForDescendant(View descendant) {
		// The search starts at the parent, so the descendant itself is never returned, even if it
		// is a StoreBaseView. The nearest enclosing StoreBaseView wins. The result is null when
		// none is found before the root.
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
		// initAttributes and initSubviews run from the BKView constructors. The profiling fields
		// are therefore set up before any constructor body here.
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
		// The profiling fields are created only when profiling is on. Otherwise mStatsProfile,
		// mStatsGravity and mStatsLabel stay null, and any code using them has to check.
		if( BaseKit.usesProfile() ) {
			mStatsProfile = new BKTimeProfile();
			mStatsGravity = BKGeometry.BKGravity.TopLeft;
			mInvertsStats = false;
		}
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();
		if( BaseKit.usesProfile() ) {
			mStatsLabel = new BKLabel(getContext(), getBounds());
			mStatsLabel.setFont(FontUtils.getSystemFontWithSize(6.0f));
			// An alpha of 0x80 (128 of 255) gives roughly half-transparent white behind the stats
			// text.
			mStatsLabel.setBackgroundColor(Color.argb(0x80, 0xff, 0xff, 0xff));
			mStatsLabel.setTextColor(Color.BLACK);
			// Insets are converted from dp to pixels: 3 dp on three sides and 1 dp on one.
			mStatsLabel.setContentEdgeInsets(new Side(DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(3.0f), DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(3.0f)));
			// mInvertsStats is set to false in initAttributes, so the inverted colors apply only
			// if it is set to true after that. In that case they overwrite the translucent white
			// chosen above.
			if( mInvertsStats ) {
				mStatsLabel.setBackgroundColor(Color.argb(0xff, 0x00, 0x00, 0x00));
				mStatsLabel.setTextColor(Color.WHITE);
			}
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
	 * The catalog and unit are stored before resetSubviews so that the rebuild sees the new
	 * values. The script context is only dropped here, not unloaded. reloadData unloads it first
	 * through didDisappear. Clearing mDisappeared marks the view as live again.
	 */
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		mCatalog = catalog;
		mDisplayUnit = displayUnit;
		resetSubviews();
		mScriptContext = null;
		mDisappeared = false;
	}

	/**
	 * The base view reports no valid contents and no need for background loading.
	 */
	public boolean hasValidContents() {
		return false;
	}

	public boolean needsBackgroundLoading() {
		return false;
	}
		
	public boolean isDisappeared() {
		return mDisappeared;
	}
	
	public boolean isExtending() {
		return mExtendingDisplayUnit;
	}
		
	//============================================================
	// View Context
	//============================================================
		
	public MainStore getMainStore() {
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

	public String getAppID() {
		return mDelegate.getAppIDForStoreView(this);
	}

	/**
	 * The base view has no screen name.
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
	 * The timer is stopped and the script context unloaded before the view is flagged as
	 * disappeared. mScriptContext keeps its reference until setDisplayUnit clears it.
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
	 * Each call starts a new cache list. Views are detached from their superview but not released,
	 * so purgeCachedObjects must follow.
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
	
	/**
	 * Deactivation comes before release for each cached view. The cache is cleared afterwards, so
	 * a second purge releases nothing.
	 */
	public void purgeCachedObjects() {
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
	
	public ArrayList<PapyrusObject> leaseObjects() {
		return new ArrayList<>();
	}
	
	/**
	 * The order matters. Current objects are taken out of the view tree before didDisappear and
	 * setDisplayUnit rebuild the subviews. They are deactivated and released only after didAppear
	 * has shown the new content. Nothing is cached unless leaseObjects is overridden, because the
	 * base version returns an empty list.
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
		// Downloading views are reset before the per-identifier passes and refreshed only after
		// all of them, including the action buttons, have run.
		resetDownloadingViews();

		// Products

		for( String identifier : mProductsDict.keySet() ) {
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
			// While the store is inquiring points, product points labels are left untouched and
			// keep their previous text until a later updateStatus.
			for( Object pointsLabel : BKHashMap.getSafeArrayForKey(productDict, "pointsLabel") ) {
				if( !getMainStore().isInquiringPoints() ) {
					updatePointsLabelForProduct((PapyrusLabel) pointsLabel, product);
				}
			}
		}

		// Items

		for( String identifier : mItemsDict.keySet() ) {
			HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(mItemsDict, identifier);
			StoreItem item = getMainStore().getItemForIdentifier(identifier);
			for( Object readingDoneView : BKHashMap.getSafeArrayForKey(itemDict, "expiredView")  ) {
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
			HashMap<String, Object> fileDict = BKHashMap.getSafeDictionaryForKey(mFilesDict, fileKey);
			ArrayList<String> keyTokens = BKString.getComponentsSeparatedByString(fileKey, ":");
			// A file key has the form "first:second". The token after the colon is passed as the
			// first argument and the token before it as the second. For example, "a:b" looks up
			// ("b", "a", mCatalog). A key with no colon yields one token, so get(1) throws. Any
			// tokens after the second are ignored.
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
			HashMap<String, Object> membershipDict = BKHashMap.getSafeDictionaryForKey(mMembershipsDict, identifier);
			StoreMembership membership = getMainStore().getMembershipForIdentifier(identifier);
			// Every membership view is skipped while memberships are being inquired, so all of
			// them keep their previous state until the next updateStatus after the inquiry.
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
			HashMap<String, Object> catalogDict = BKHashMap.getDictionaryForKey(mCatalogsDict, identifier);
			StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);
			for( Object noticeMark : BKHashMap.getSafeArrayForKey(catalogDict, "noticeMark") ) {
				updateNoticeMarkForCatalog((PapyrusObjectView) noticeMark, catalog);
			}
		}

		// Infos

		for( String type : mInfosDict.keySet() ) {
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
	 * These three reloads are forwarded to every registered StoreObjectView in the order they were
	 * registered.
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

}

//============================================================
// end of file
//============================================================
