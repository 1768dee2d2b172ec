package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.JSValueUtils;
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
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExport {

	public interface Delegate extends BKScrollView.Delegate {

		public StoreBaseView			getTopmostStoreViewForStoreView(StoreBaseView storeView);
		public StoreBaseView			getTopmostContentViewForStoreView(StoreBaseView storeView);

		public BKViewController 		getRootViewControllerForStoreView(StoreBaseView storeView);

		public StoreCatalogBaseView 	getContainingCatalogViewForStoreView(StoreBaseView storeView);
		public String 					getContainingSubViewForStoreView(StoreBaseView storeView);

		public ViewGroup 				getFullscreenViewForStoreView(StoreBaseView storeView);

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

		public MainCloud 				getMainCloudForStoreView(StoreBaseView storeView);
		public MainTracker 				getMainTrackerForStoreView(StoreBaseView storeView);
		public MainAnalytics 			getMainAnalyticsForStoreView(StoreBaseView storeView);
		public MainStore 				getMainStoreForStoreView(StoreBaseView storeView);

		public BKScriptRuntime 			getScriptRuntimeForStoreView(StoreBaseView storeView);

		public String 					getAppIDForStoreView(StoreBaseView storeView);
		public HashMap<String,String>	getTemplateVariablesForStoreView(StoreBaseView storeView);
		public HashMap<String,String>	getEnvironmentForStoreView(StoreBaseView storeView);

		public boolean					isPlayingBGMForStoreView(StoreBaseView storeView);

		public boolean					storeViewIsLandscape(StoreBaseView storeView);

		public void						storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

		public void 					storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
		public void 					storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String identifier);

		public void 					storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);
		public void 					storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView subview);
		public void 					storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView subview);

		public void 					storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
		public void 					storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
		public void 					storeViewDidFireAction(StoreBaseView storeView, String action, PapyrusActionDispatcher storeDispatcher, PapyrusActionParams params);
		public void 					storeViewAddOperation(StoreBaseView storeView, Runnable op);

		public double					storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);
		public double					storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);

		public boolean 					storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);
		public boolean 					storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem product, boolean noContents);
		public boolean 					storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean noContents);
		public StoreProduct 			storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem containedItem);

		public boolean 					storeViewIsRecordingURLForMedia(Uri url, String mediaRef);

		public boolean 					storeViewIsPlayingURLForMedia(Uri url, String mediaRef);

		public boolean 					storeViewCanPlayWithURLForMedia(Uri url, String mediaRef);

		public PapyrusObjectView 		storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper);
	}

	/**
	 * Methods visible to script. Bridge passes Export.class to JSObject, so only these five are
	 * exposed.
	 */
	public interface Export {

		void 						action(String action, JSValue dataDict);
		PapyrusObjectView.Bridge 	object(String viewID);
		Bridge 						view(String viewID);

		Object 						data(String key, JSValue value);
		void 						call(String method, JSValue args, JSValue callback);
	}

	/**
	 * Script-side handle for this view, exposed to JavaScript through the Export methods. Each
	 * call goes to the owning StoreBaseView only while the bridge is activated.
	 */
	public static class Bridge extends JSObject implements Export {

		private StoreBaseView	mStoreView;
		/**
		 * Read and written only inside synchronized (this). Once deactivate() clears it, no call
		 * can reach mStoreView, even one started from the script thread at the same moment.
		 */
		private boolean			mActivated;

		public Bridge(BKScriptContext ctx, StoreBaseView storeView) throws JSException {
			super(ctx, Export.class);
			mStoreView = storeView;
			mActivated = true;
		}

		/**
		 * One-way switch: nothing in this class sets mActivated back to true. After this, action
		 * and call do nothing, and object, view and data return null.
		 */
		public void deactivate() {
			synchronized (this) {
				mActivated = false;
			}
		}

		@Override
		public void action(String action, JSValue dataDict) {
			// The lock is held for the whole forwarded call, so deactivate() waits until a call
			// already in progress has finished.
			synchronized (this) {
				if (mActivated) {
					mStoreView.scriptDidFireAction((BKScriptContext)context,
												   action,
												   toDictionary(dataDict));
				}
			}
		}

		@Override
		public PapyrusObjectView.Bridge object(String viewID) {
			synchronized (this) {
				// Script code has to allow for null here: a deactivated bridge returns null,
				// whatever the identifier.
				return (mActivated ? mStoreView.scriptObjectForIdentifier((BKScriptContext)context, viewID) : null);
			}
		}

		@Override
		public Bridge view(String viewID) {
			synchronized (this) {
				return (mActivated ? mStoreView.scriptViewForIdentifier((BKScriptContext)context, viewID) : null);
			}
		}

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
		 * A null JSValue maps to a null map rather than to an empty one. toArray and toNative
		 * follow the same rule.
		 */
		private HashMap<String, Object> toDictionary(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toDictionary(jsValue) : null);
		}

		private ArrayList<Object> toArray(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toArray(jsValue) : null);
		}

		private Object toNative(JSValue jsValue) {
			return (jsValue != null ? JSValueUtils.toNative(jsValue) : null);
		}
	}

	/**
	 * Builds the toolbar at the showcase's bounds. A positive toolbar height fixes its height;
	 * with zero it sizes itself to fit. Example: bounds 320x480 with toolbar height 44 gives a
	 * 320x44 frame, while height 0 starts at 320x480 and then calls sizeToFit.
	 */
	@Override
	public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

		ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(this.getContext(), objView.getBounds());
		Size size = objView.getBounds().size();
		if (objView.getToolbarHeight() > 0) {
			size.height = objView.getToolbarHeight();
		}

		toolbarView.setDelegate(mDelegate);
		toolbarView.setOwner(objView);
		toolbarView.setLayout(mLayout);
		toolbarView.setFrame(new Rect(size));

		// An unextended unit is filled in asynchronously. The view is returned at once and gets
		// its contents in the callback.
		if (displayUnit != null && !displayUnit.isExtended()) {
			toolbarView.extendDisplayUnit(
												displayUnit,
												objView.getCatalog(),
												new RunBlock() {
													@Override
													public void run(Object object) {
														toolbarView.setDisplayUnit(displayUnit, objView.getCatalog());
														// The callback may run before or after the toolbar
														// is attached. didAppear is sent only if it is
														// already in the hierarchy.
														if (toolbarView.getParent() != null) {
															toolbarView.didAppear();
														}
														// A fixed toolbar height never needs a resize. After
														// a self-sized toolbar changes height, the showcase
														// relayouts only when the toolbar is attached.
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
			toolbarView.setDisplayUnit(displayUnit, objView.getCatalog());
			if (objView.getToolbarHeight() == 0) {
				toolbarView.sizeToFit();
			}
		}

		return toolbarView;
	}

	/**
	 * Empty-state view for a showcase, filled the same way as the toolbar, but its own frame is
	 * not adjusted.
	 */
	@Override
	public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

		ShowcaseEmptyView emptyView = new ShowcaseEmptyView(this.getContext(), objView.getBounds());

		emptyView.setDelegate(mDelegate);
		emptyView.setOwner(objView);
		emptyView.setLayout(mLayout);

		if (displayUnit != null && !displayUnit.isExtended()) {
			emptyView.extendDisplayUnit(
												displayUnit,
												objView.getCatalog(),
												new RunBlock() {
													@Override
													public void run(Object object) {
														emptyView.setDisplayUnit(displayUnit, objView.getCatalog());
														// After extension, an empty view with nothing to
														// show takes itself out. This runs before the parent
														// check below, so a removed view gets no didAppear.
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
			emptyView.setDisplayUnit(displayUnit, objView.getCatalog());
		}

		return emptyView;
	}

	/**
	 * Search-intro view. If it ends up with no contents, it removes itself and shows the showcase
	 * toolbar again.
	 */
	@Override
	public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objView, DisplayUnit displayUnit) {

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
														// Unhiding the toolbar happens only on the
														// asynchronous path. The synchronous path at the
														// else branch leaves toolbar visibility unchanged.
														if (introView.hasValidContents() == false) {
															introView.removeFromSuperview();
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

	@Override
	public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView objView, int index) {

	}

	@Override
	public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {

	}

	/**
	 * didAppear is deferred to after extension only for showcases that load lazily or extend data.
	 * Immediate, non-extending showcases are left alone here.
	 */
	@Override
	public void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView objView, final int index) {

		if (objView.loadsImmediately() == false || objView.extendsData()) {
			final ShowcaseViewCell cell = objView.getViewForCellAtIndex(index);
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

	/**
	 * Refreshes a reused cell for a possibly different unit. A null unit skips the selection,
	 * focus and extension steps, but still goes through setDisplayUnit.
	 */
	@Override
	public void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView objView, final ShowcaseViewCell cell, final DisplayUnit displayUnit) {

		if (displayUnit != null) {
			cell.setSelected(objView.isSelectedCellForDisplayUnit(cell, displayUnit));
			cell.setFocused(objView.isFocusedCellForDisplayUnit(cell, displayUnit));
			if (displayUnit.selectable()) {
				cell.setSelectedColor(objView.getSelectedColor());
			}
		}

		// Every branch uses the order didDisappear, setDisplayUnit, didAppear, so the old contents
		// are torn down before the new unit is bound.
		if (displayUnit != null && objView.extendsData()) {

			// Extension runs only when the showcase extends data and the unit is not extended yet.
			// Otherwise the cell is rebound synchronously.
			if (!displayUnit.isExtended()) {
				cell.extendDisplayUnit(
											displayUnit,
											objView.getCatalog(),
											new RunBlock() {
												@Override
												public void run(Object object) {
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
			cell.didDisappear();
			cell.setDisplayUnit(displayUnit, objView.getCatalog());
			cell.didAppear();
		}
	}

	/**
	 * Card page for one index. The index is set before the unit so the page knows its position
	 * when bound.
	 */
	@Override
	public CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView objView, DisplayUnit displayUnit, int pageIndex) {

		CardPageView pageView = new CardPageView(this.getContext(), objView.getBounds());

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

	/**
	 * The page at this index may not exist, so a null result is skipped.
	 */
	@Override
	public void cardViewDidAppearPageAtIndex(CardObjectView objView, int index) {

		CardPageView pageView = objView.getViewForPageAtIndex(index);
		if (pageView != null) {
			pageView.didAppearForOwner();
		}
	}

	/**
	 * Cell for a single-cell object. It gets didAppear after asynchronous extension only if it is
	 * attached by then.
	 */
	@Override
	public StoreViewCell cellViewGetCellForDisplayUnit(CellObjectView objView, DisplayUnit displayUnit) {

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

	@Override
	public void cellViewDidSelectCell(CellObjectView objView) {

	}

	/**
	 * Widgets bind a catalog directly, with no display-unit extension step.
	 */
	@Override
	public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView objView, StoreCatalog catalog) {

		StoreWidgetView widget = new StoreWidgetView(this.getContext(), objView.getBounds());

		widget.setDelegate(this.getDelegate());
		widget.setOwner(objView);
		widget.setLayout(mLayout);
		widget.setCatalog(catalog);

		return widget;
	}

	/**
	 * The scroll callbacks are forwarded only when a delegate is set, and are dropped otherwise.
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
	 * Returning null means no view is offered for zooming, and the zoom callbacks below do
	 * nothing.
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
	 * The base class is released first, then the downloading timer is stopped if present. Setting
	 * mCancelExtending comes last.
	 */
	@Override
	public void release() {
		super.release();

		if (mDownloadingTimer != null) {
			stopDownloadingTimer();
		}

		// Extension callbacks already scheduled are not removed here; this flag is the only
		// cancellation signal set on release.
		mCancelExtending = true;
	}

	protected boolean			mCancelExtending;
	/**
	 * May be null; the scroll forwarding checks it, but the view factories above pass it on as is.
	 */
	protected Delegate			mDelegate;
	protected Timer				mDownloadingTimer;
	/**
	 * The layout name handed to every toolbar, empty view, intro view, page, cell and widget this
	 * view creates.
	 */
	private String				mLayout;
}
