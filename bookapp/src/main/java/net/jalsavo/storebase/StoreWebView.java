/*
 * Hosts a store web page inside a toolbar-aware frame, pulling every store service from the owning
 * StoreBaseView by casting getOwner(). setObject reads the catalog, display unit and toolbar
 * properties; when a display unit is set, local file pages are read through a template loader that
 * fills in that unit's data before loading. The toolbar may belong to another object view, found
 * by identifier on activation and driven by reflection; this view only resizes its inner web view
 * to leave room for it. Load start, resume and scrolling all keep mScrollsToForward and
 * mLastScrollOffsetY in step with the toolbar's visibility.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreWebView extends PapyrusWebView {
	/**
	 * Each accessor below casts getOwner() to StoreBaseView, so this view must be owned by one;
	 * any other owner type throws ClassCastException.
	 */
	public MainStore getMainStore() {
		return ((StoreBaseView) getOwner()).getMainStore();
	}

	public MainCloud getMainCloud() {
		return ((StoreBaseView) getOwner()).getMainCloud();
	}

	public MainTracker getMainTracker() {
		return ((StoreBaseView) getOwner()).getMainTracker();
	}

	public MainAnalytics getMainAnalytics() {
		return ((StoreBaseView) getOwner()).getMainAnalytics();
	}

	public ArticleStore getArticleStore() {
		return ((StoreBaseView) getOwner()).getArticleStore();
	}

	public PackageStorage getPackageStorage() {
		return ((StoreBaseView) getOwner()).getPackageStorage();
	}

	public MyBooksStorage getBooksStorage() {
		return ((StoreBaseView) getOwner()).getBooksStorage();
	}

	public StoreFileStorage getFileStorage() {
		return ((StoreBaseView) getOwner()).getFileStorage();
	}

	public BookcaseStorage getBookcaseStorage() {
		return ((StoreBaseView) getOwner()).getBookcaseStorage();
	}

	public RecentBookList getRecentBooks() {
		return ((StoreBaseView) getOwner()).getRecentBooks();
	}

	public ReadingNoteList getReadingNotes() {
		return ((StoreBaseView) getOwner()).getReadingNotes();
	}

	public ReadingHistory getReadingHistory() {
		return ((StoreBaseView) getOwner()).getReadingHistory();
	}

	public PlaylistStorage getPlaylistStorage() {
		return ((StoreBaseView) getOwner()).getPlaylistStorage();
	}

	public WishList getWishList() {
		return ((StoreBaseView) getOwner()).getWishList();
	}

	public AppSettings getAppSettings() {
		return ((StoreBaseView) getOwner()).getAppSettings();
	}

	public UserSettings getUserSettings() {
		return ((StoreBaseView) getOwner()).getUserSettings();
	}
	public SharedPreferences getUserDefaults() {
		return ((StoreBaseView) getOwner()).getUserDefaults();
	}

	public BKScriptRuntime getScriptRuntime() {
		return ((StoreBaseView) getOwner()).getScriptRuntime();
	}

	public ReadingSeries getReadingSeries() {
		return ((StoreBaseView) getOwner()).getReadingSeries();
	}

	public String getAppID() {
		return ((StoreBaseView) getOwner()).getAppID();
	}

	public StoreWebView(Context context, Rect bounds) {
		super(context, bounds);
	}


	//===========================================================
	//  Public methods
	//===========================================================

	public void showToolbarAnimated(boolean animated) {
		;
	}

	public void hideToolbarAnimated(boolean animated) {
		;
	}

	/**
	 * Returns false unless a subclass overrides it; because the reflective helpers look methods up
	 * on the runtime class, this view acting as its own toolbar owner reports a hidden toolbar, so
	 * each load start calls showToolbarAnimated and didResume takes the hide branch.
	 */
	public boolean isToolbarVisible() {
		return false;
	}

	@Override
	public void loadWebViewForURL(Uri url) {
		// Only local files with a display unit take this path, since only then is the template
		// loader that substitutes the unit's data in use; other URLs, or files without a unit,
		// load through the superclass.
		if (URLUtil.isFileUrl(url.toString()) && mDisplayUnit != null) {
			// The file's directory, as a file URL ending in "/", becomes the base URL so relative
			// links in the page still resolve, e.g. "/a/b/index.html" gives "file:///a/b/".
			String basePath = BKString.getStringByDeletingLastPathComponent(url.getPath());
			// A null result leaves the web view untouched rather than loading an empty page.
			String html = getResourceLoader().getStringWithContentsOfFile(url.getPath());
			if (html != null) {
				mWebView.loadDataWithBaseURL(URLUtils.getFileURLWithPath(basePath) + "/", html, "text/html", "utf-8", null);
			}
		}
		else {
			super.loadWebViewForURL(url);
		}
	}

	//===========================================================
	//  Object lifecycle
	//===========================================================

	@Override
	public void setObject(PapyrusObject $object, PapyrusObjectHelper $helper) {
		super.setObject($object, $helper);

		// Both properties are optional; null means the owner's catalog is used and no display unit
		// is set.
		String catalog = valueForProperty("catalog", null);
		String onDisplayUnit = valueForProperty("display-unit", null);

		// カタログの取得
		mCatalog = getDefaultCatalog();
		if (catalog != null) {
			mCatalog = getCatalogForIdentifier(catalog);
		}

		// 表示ユニットが指定された場合は表示ユニットを取得する
		if (onDisplayUnit != null) {
			// The catalog must be settled first because the display unit is looked up in mCatalog.
			mDisplayUnit = getDisplayUnitForIdentifier(onDisplayUnit);
		}

		// ツールバー属性の取得
		mToolbarHeight = $helper.resolveLengthForProperty("toolbar-height");
		mToolbarPosition = gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
		mAutoHidesToolbar = boolValueForProperty("auto-hides-toolbar", false);
		mAnimatesToolbar = boolValueForProperty("animates-toolbar", true);
		if (mAnimatesToolbar) {
			// Seconds from the property become milliseconds, e.g. the default 0.3 gives 300; with
			// animation off the duration keeps its default of 0 and is not read, because both
			// frame methods also check mAnimatesToolbar.
			mToolbarAnimateDuration = (long) (floatValueForProperty("toolbar-animate-duration", 0.3f) * 1000.0f);
		}
	}

	//===========================================================
	//  Protected methods
	//===========================================================

	protected StoreCatalog getDefaultCatalog() {
		StoreBaseView ownerView = (StoreBaseView) getOwner();
		return ownerView.getCatalog();
	}

	protected StoreCatalog getCatalogForIdentifier(String identifier) {
		StoreBaseView ownerView = (StoreBaseView) getOwner();
		return ownerView.getMainStore().getCatalogForIdentifier(identifier);
	}

    @Override
    protected void didActivate() {
        super.didActivate();
        // Resolved on each activation and read by didResume, webViewDidStartLoad and
        // scrollViewDidScroll; null means this view drives its own toolbar.
        mAlternateToolbarOwner = getAlternateToolbarOwner();
    }

    @Override
    protected void didResume() {
        super.didResume();
		// Re-syncs the web view's frame with the toolbar owner's current state and sets the
		// direction flag to match, so the next scroll toggles from the right state.
		final Object toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
		if (isToolbarVisible(toolbarOwner)) {
			didShowToolbarAnimated(true);
			mScrollsToForward = true;
		}
		else {
			didHideToolbarAnimated(true);
			mScrollsToForward = false;
		}
    }

    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
		DisplayUnit unit = mCatalog.getDisplayUnitForIdentifier(identifier);
		// An identifier missing from the catalog still yields a unit: a placeholder of kind web
		// whose data holds the identifier and has-own-sbml set to yes, so callers get no null from
		// here.
		if (unit == null) {
			HashMap<String,Object> dataDict = new HashMap<String,Object>();
			dataDict.put("id", identifier);
			dataDict.put("has-own-sbml", "yes");
			unit = new DisplayUnit(identifier, "web", "__UNKNOWN__", dataDict);
		}
    	return unit;
    }

    protected StoreObjectView getAlternateToolbarOwner() {
    	String objectViewId = valueForProperty("alternate-toolbar-owner", null);
    	if (objectViewId != null) {
    		PapyrusObjectView objectView;
    		// The delegate resolves the identifier; a view of any other type, or none, is treated
    		// as no alternate owner.
    		objectView = getDelegate().objectViewGetObjectViewForIdentifier(this, objectViewId);
    		if (objectView instanceof StoreObjectView)
    			return (StoreObjectView) objectView;
    	}
    	return null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoader() {
    	PapyrusResourceLoader loader = super.getResourceLoader();
    	if (mDisplayUnit != null) {
    		// Wraps rather than replaces the inherited loader, so lookups still go through it
    		// while the display unit's data dictionary becomes template variables; a new wrapper
    		// is built on every call.
    		loader = new PapyrusTemplateResourceLoader(loader, null, BKHashMap.toVariables(mDisplayUnit.getDataDict()));
    	}
    	return loader;
    }

    //===========================================================
	//  BKWebViewDelegate protocol
	//===========================================================

	@Override
	public void webViewDidStartLoad(final BKWebView webView) {
		super.webViewDidStartLoad(webView);

		// This local name shadows the field; it falls back to this view when no alternate owner
		// was found.
		final PapyrusObjectView mAlternateToolbarOwner = this.mAlternateToolbarOwner != null ? this.mAlternateToolbarOwner : this;
		if (!isToolbarVisible(mAlternateToolbarOwner)) {
			showToolbarAnimated(mAlternateToolbarOwner, true);
		}
		// Each new load starts with the toolbar shown and the frame set at once without animation,
		// and resets scroll tracking to the top with the forward flag set, matching a visible
		// toolbar.
		didShowToolbarAnimated(false);
		mLastScrollOffsetY = 0;
		mScrollsToForward = true;
	}

	//===========================================================
	//  BKScrollViewDelegate protocol
	//===========================================================

	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
		if (mAutoHidesToolbar) {
			float newOffsetY = scrollView.getScrollY();
			float deltaY = Math.abs(mLastScrollOffsetY - newOffsetY);
			float maxOffsetY = Float.MAX_VALUE;

			// 移動距離が 10dp 以内は無視する
			// スクロール位置が 0 以下は無視する
			// スクロール位置が maxOffsetY 以上の場合は無視する
			if (deltaY <= DisplayUtils.DP2PX(10.0f) || newOffsetY <= 0 || newOffsetY >= maxOffsetY)
				return;

			final Object toolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;

			// A growing offset hides the toolbar and a shrinking one shows it; the flag records
			// the last direction so each direction change toggles the toolbar at most once, and
			// only if its visibility does not already match.
			if (mLastScrollOffsetY < newOffsetY) {
				if (mScrollsToForward && isToolbarVisible(toolbarOwner)) {
					hideToolbarAnimated(toolbarOwner, true);
					didHideToolbarAnimated(true);
				}
				mScrollsToForward = false;
			}
			else if (mLastScrollOffsetY > newOffsetY) {
				if (!mScrollsToForward && !isToolbarVisible(toolbarOwner)) {
					showToolbarAnimated(toolbarOwner, true);
					didShowToolbarAnimated(true);
				}
				mScrollsToForward = true;
			}
			mLastScrollOffsetY = newOffsetY;
		}
	}

	//===========================================================
	//  Toolbar methods
	//===========================================================

	protected void didShowToolbarAnimated(boolean animated) {
		// Shrinks the web view by the toolbar height and pushes it down when the toolbar is on
		// top, e.g. bounds 320 by 800 with a 44 toolbar give y 44 and height 756 for a top
		// toolbar, or y 0 and height 756 for a bottom one.
		final float x = 0;
		final float y = BKGeometry.BKGravity.isTop(mToolbarPosition) ? mToolbarHeight : 0;
		final float w = getBounds().width;
		final float h = getBounds().height - mToolbarHeight;
		if (animated && mAnimatesToolbar) {
			BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
				public void run() {
					mWebView.setFrame(new Rect(x, y, w, h));
				}
			});
		}
		else {
			mWebView.setFrame(new Rect(x, y, w, h));
		}
	}

	protected void didHideToolbarAnimated(boolean animated) {
		// Gives the web view the full bounds, so the hidden toolbar takes no space.
		final float x = 0;
		final float y = 0;
		final float w = getBounds().width;
		final float h = getBounds().height;
		if (animated && mAnimatesToolbar) {
			BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
				public void run() {
					mWebView.setFrame(new Rect(x, y, w, h));
				}
			});
		}
		else {
			mWebView.setFrame(new Rect(x, y, w, h));
		}
	}

	// ツールバーの所有者のメソッドをリフレクションで呼び出す
	private void showToolbarAnimated(Object toolbarView, boolean animated) {
		try {
			// getMethod finds only public methods, here the public one-argument
			// showToolbarAnimated; any lookup or call failure is swallowed and the toolbar stays
			// as it was.
			Method method = toolbarView.getClass().getMethod("showToolbarAnimated", boolean.class);
			if (method != null) {
				method.invoke(toolbarView, animated);
			}
		}
		catch (Exception e) {
		}
	}

	private void hideToolbarAnimated(Object toolbarView, boolean animated) {
		try {
			Method method = toolbarView.getClass().getMethod("hideToolbarAnimated", boolean.class);
			if (method != null) {
				method.invoke(toolbarView, animated);
			}
		}
		catch (Exception e) {
		}
	}

	private boolean isToolbarVisible(Object toolbarView) {
		try {
			Method method = toolbarView.getClass().getMethod("isToolbarVisible");
			if (method != null) {
				// The owner's result is unboxed; a lookup or call failure falls through to false,
				// which callers treat as a hidden toolbar.
				return (Boolean) method.invoke(toolbarView);
			}
		}
		catch (Exception e) {
		}
		return false;
	}

    /**
     * Set in setObject and used there to look up the display unit.
     */
    private StoreCatalog mCatalog;
    /**
     * Null unless display-unit is given; while null, file URLs go through the superclass and the
     * resource loader is not wrapped.
     */
    private DisplayUnit mDisplayUnit;

    /**
     * Resolved length taken off the web view's height while the toolbar is shown.
     */
    private float mToolbarHeight;
    protected BKGeometry.BKGravity mToolbarPosition;
    private boolean mAutoHidesToolbar;
    private boolean mAnimatesToolbar;
    protected long mToolbarAnimateDuration;

    /**
     * Offset at the last scroll that passed the 10dp threshold; reset to 0 on each load start.
     */
    protected float mLastScrollOffsetY;
    /**
     * True after the offset last shrank or the toolbar was shown on load or resume, false after it
     * last grew or the toolbar was found hidden.
     */
    protected boolean mScrollsToForward;
    protected StoreObjectView mAlternateToolbarOwner;
}
