/*
 * Shows the display units of one named store catalog collection as full-size pages in a horizontal
 * page scroller, with an optional dot page indicator. setObject reads the view's properties and
 * either loads at once or waits for didActivate. Each reload refreshes the scroller, restores the
 * saved page, may request the collection from the store, updates the indicator and runs the loaded
 * action and script. The scroller gets its page count from the catalog and its page views from the
 * owner's DataSource, and page moves are passed on to the owner as a Delegate. Most other methods
 * repeat a call over each page view the scroller currently holds; lookups try the pages first and
 * then the superclass.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Acts as both data source and delegate of its own page scroller; didDeactivate detaches both
 * hooks and didActivate reattaches them.
 */
public class CardObjectView extends StoreObjectView implements BKPageScrollView.DataSource, BKPageScrollView.Delegate {

    /**
     * Created in initSubviews and sized to this view's bounds; every page loop below reads its
     * page count and page views.
     */
    private BKPageScrollView mPagesView;
    /**
     * Lives in this view's parent, not in this view, so its frame is computed in parent
     * coordinates by layoutPageControl.
     */
    protected BKPageControl mPageControl;

    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    /**
     * Inverse of the "lazy-loading" property, which defaults to true, so by default data loads in
     * didActivate rather than in setObject.
     */
    private boolean mLoadsImmediately;
    private boolean mDataDownloadable;
    private boolean mBackgroundLoading;
    /**
     * Index of the page last moved to; it is saved and restored through the state params and
     * handed back to the scroller on every reloadData.
     */
    protected int mCurrentPage;

    protected boolean mHasPageControl;
    protected boolean mInnerPageControl;
    protected float mPageControlHeight;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;

    /**
     * Returns a zero size whatever helper and bounds are passed.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    public CardObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Zero defaults until setObject reads the page-control properties; a zero dot size later
        // makes layoutPageControl fall back to the active dot image size.
        mPageControlMargin = new Side(0, 0, 0, 0);
        mPageDotSize = new Size(0, 0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The page size equals the bounds, so each page covers the whole card, and the
        // autoresizing mask lets the scroller follow this view's size.
        mPagesView = new BKPageScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mPagesView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mPagesView.setBackgroundColor(Color.TRANSPARENT);
        mPagesView.setPageSize(getBounds().size());
        mPagesView.setDataSource(this);
        mPagesView.setDelegate(this);
        addView(mPagesView);

        // Created hidden and not added here; didMoveToSuperview places it in the parent view.
        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(BKViewAutoresizingNone);
        mPageControl.setHidden(true);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // The indicator is only positioned when enabled; its fields stay at their defaults
        // otherwise.
        if (mHasPageControl) {
            layoutPageControl();
        }
    }

    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();

        // Detach the indicator from any earlier parent first, since ViewGroup.addView rejects a
        // child that already has a parent and the indicator must follow this view to its new
        // parent.
        if (mPageControl.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPageControl.getParent()).removeView(mPageControl);
        }

        // With no ViewGroup parent, for example after removal, the indicator simply stays
        // detached.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }

        // page-control 추가
        ((ViewGroup)getParent()).addView(mPageControl);
    }

    /**
     * The owner must be a StoreBaseView, which this return shows is itself a DataSource; any other
     * owner makes the cast throw.
     */
    public DataSource getDataSource() {
        return (StoreBaseView) getOwner();
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The "__DEFAULT__" fallback keeps mName non-null, which isEqualToObjectView relies on
        // when it calls equals on it.
        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalog = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String category = valueForProperty("category", null);

        mName = name;
        mAlternateName = alternateName;
        // The catalog must be set before the category is resolved, because the category lookup
        // searches mCatalog.
        mCatalog = getDefaultCatalog();
        if (catalog != null) {
            mCatalog = getCatalogForIdentifier(catalog);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        mHasPageControl = boolValueForProperty("has-page-control", false);
        // With the default lazy loading, mLoadsImmediately is false and the first load happens in
        // didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);

        // Gap between neighbouring pages in the scroller.
        mPagesView.setPageSpacing(helper.resolveLengthForProperty("cell-spacing"));

        // The page-control properties are read only when the indicator is enabled; when it is
        // disabled the earlier values are left as they were.
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");

            mPageControl.setActivePageDot(drawableForProperty("active-page-dot"));
            mPageControl.setInactivePageDot(drawableForProperty("inactive-page-dot"));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        // Shown only when enabled here; updatePageControl can hide it again when there is at most
        // one page.
        mPageControl.setHidden(!mHasPageControl);

        if (mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * The scroller reloads first so its page count is current before the saved page is restored
     * and the indicator is sized from that count.
     */
    public void reloadData() {
        mPagesView.reloadData();
        mPagesView.setCurrentPage(mCurrentPage);

        // The store request runs with a callback that calls reloadPages, which does nothing in
        // this class.
        if (mDataDownloadable) {
            requestPages();
        }
        if (mHasPageControl) {
            updatePageControl();
        }

        // The loaded action and script run after every reload, so a lazy view runs them again on
        // each activation.
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Page views the scroller has not created come back null and are skipped; the same pattern
        // appears in each page loop below.
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public String getSubcatalog() {
        return mSubcatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    /**
     * The subcatalog is always overwritten, even with null, while the category changes only when a
     * "category" key is present. The restored page takes effect at the next reloadData.
     */
    public void setStateParams(HashMap<String, Object> stateParams) {
        String subcatalog = BKHashMap.getStringForKey(stateParams, "subcatalog");
        String category = BKHashMap.getStringForKey(stateParams, "category");

        mSubcatalog = subcatalog;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }
        mCurrentPage = BKHashMap.getNumberForKey(stateParams, "currentPage").intValue();
    }

    /**
     * Uses the same keys setStateParams reads; the category is stored by identifier and resolved
     * back through the catalog on restore.
     */
    public HashMap<String, Object> getStateParams() {
        HashMap<String, Object> stateParams = new HashMap<>();
        if (mSubcatalog != null) {
            stateParams.put("subcatalog", mSubcatalog);
        }
        if (mCategory != null) {
            stateParams.put("category", mCategory.getIdentifier());
        }
        stateParams.put("currentPage", mCurrentPage);

        return stateParams;
    }

    /**
     * Two cards match when their names are equal, their alternate names are equal or either one is
     * null, and their catalogs share an identifier. For example "news" with no alternate name
     * matches "news"/"b" in the same catalog, while "news"/"a" and "news"/"b" do not. Category and
     * subcatalog are not compared.
     */
    public boolean isEqualToObjectView(StoreObjectView other) {
        if (other instanceof CardObjectView) {
            CardObjectView otherCard =  (CardObjectView)other;

            if (mName.equals(otherCard.getName()) &&
                    (mAlternateName == null || otherCard.getAlternateName() == null || mAlternateName.equals(otherCard.getAlternateName())) &&
                    mCatalog.getIdentifier().equals(otherCard.getCatalog().getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the scroller hooks that didDeactivate cleared before any lazy reload needs them.
     */
    protected void didActivate() {
        super.didActivate();

        mPagesView.setDataSource(this);
        mPagesView.setDelegate(this);

        // A lazy view reloads on every activation, not only on the first one.
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();

        mPagesView.setDataSource(null);
        mPagesView.setDelegate(null);
    }

    /**
     * Tells each page view the scroller currently holds that it has disappeared; the next three
     * methods do the same for suspend, resume and cache discard.
     */
    public void disappearSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    public void suspendSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    public void resumeSubviews() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    public void discardCachesForSubViews() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    /**
     * Stops at the first held page that needs point inquiry; returns false when there are no
     * pages.
     */
    public boolean needsInquiringPoints() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.needsInquiringPoints()) {
                return true;
            }
        }
        return false;
    }

    public void updateExpiryLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    public void updateDateLabels() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    public void updateMediaViews() {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    /**
     * The first held page in index order that returns non-null form data wins; the superclass is
     * asked only when no page does.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String subviewIdentifier) {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                HashMap<String, Object> formData = pageView.getFormDataForIdentifier(subviewIdentifier);
                if (formData != null) {
                    return formData;
                }
            }
        }
        return super.getFormDataForIdentifier(subviewIdentifier);
    }

    /**
     * Every held page must accept the identifier before the superclass check runs; the first page
     * that rejects it returns false.
     */
    public boolean validateFormDataForIdentifier(String subviewIdentifier) {
        int numberOfPages = mPagesView.getNumberOfPages();

        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null && !pageView.validateFormDataForIdentifier(subviewIdentifier)) {
                return false;
            }
        }
        return super.validateFormDataForIdentifier(subviewIdentifier);
    }

    /**
     * The lock on this covers only the page scan; the superclass fallback runs after the lock is
     * released.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();

            for (int i = 0; i < numberOfPages; i++) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    /**
     * The list returned by the superclass is extended in place with every held page's matches and
     * then returned.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);

        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForGroup(groupName));
                }
            }
            return objectViews;
        }
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);

        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForOwner(ownerName));
                }
            }
            return objectViews;
        }
    }

    /**
     * Same page-first search as getObjectViewForIdentifier, returning the first embedded store
     * view a page finds.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    StoreBaseView baseView = pageView.getStoreViewForIdentifier(identifier);
                    if (baseView != null) {
                        return baseView;
                    }
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    /**
     * Asks each held page which store view hosts the given object view, before falling back to the
     * superclass.
     */
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            int numberOfPages = mPagesView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    StoreBaseView baseView = pageView.getHostViewForObjectView(objectView);
                    if (baseView != null) {
                        return baseView;
                    }
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    public int getNumberOfPages() {
        return mPagesView.getNumberOfPages();
    }

    public CardPageView getViewForPageAtIndex(int index) {
        return (CardPageView) mPagesView.getViewForPageAtIndex(index);
    }

    /**
     * Scrolling forces background loading, as does the "background-loading" property; otherwise
     * the superclass decides.
     */
    public boolean needsBackgroundLoading() {
        if (mBackgroundLoading || mPagesView.isScrolling()) {
            return true;
        }
        return super.needsBackgroundLoading();
    }

    /**
     * Adds CELL_COUNT as the scroller's page count in text, for example "5" for five display
     * units, to the superclass map, or to a new map when the superclass returns null.
     */
    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> templateVariables = super.getTemplateVariables();
        if (templateVariables == null) {
            templateVariables = new HashMap<>();
        }
        templateVariables.put("CELL_COUNT", String.valueOf(getNumberOfPages()));

        return templateVariables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> templateVariables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (templateVariables == null) {
            templateVariables = new HashMap<>();
        }
        return templateVariables;
    }

    /**
     * Puts the same CELL_COUNT value into the environment as into the template variables.
     */
    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }
        environment.put("CELL_COUNT", String.valueOf(getNumberOfPages()));

        return environment;
    }

    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<>();
        }
        return environment;
    }

    /**
     * Back is offered to the held pages in index order, and the first page that handles it ends
     * the search.
     */
    public boolean handleBackPressed() {
        int numberOfPages = mPagesView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            CardPageView pageView = (CardPageView) mPagesView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleBackPressed()) {
                return true;
            }
        }
        return super.handleBackPressed();
    }

    protected void requestPages() {
        // Asks the store to update the named collection with an optional category filter, an empty
        // range starting at 0, and the current catalog; the callback reloads the pages.
        String category = mCategory != null ? mCategory.getIdentifier() : null;
        getMainStore().updateCollectionOfName(mName, category, new Range(0, 0), null, mCatalog, new RunBlock() {
            public void run(Object param) {
                reloadPages();
            }
        });
    }

    protected void reloadPages() {}

    /**
     * Worked example: a 10x10 dot, 5 pages, spacing 6, height property 0 and top and bottom
     * margins of 4 on 320x200 bounds give width 10*5+6*4=74, strip height 10+4+4=18,
     * x=(320-74)/2=123, y=200+(18-10)/2=204, which centres the dots in a strip just below the
     * card. Inner moves them to y=186, top gives y=-(10+18)/2=-14, and inner top gives -14+18=4.
     */
    protected void layoutPageControl() {
        Size pageDotSize = mPageDotSize.equals(new Size(0, 0)) ?
                ImageUtils.getImageSize(mPageControl.getActivePageDot()) : mPageDotSize;

        // Math.max keeps the spacing term at zero when the indicator has no pages yet, so the
        // width is never negative.
        float pageControlWidth =  pageDotSize.width * mPageControl.getNumberOfPages() +
                mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        // A zero "page-control-height" means the strip is as tall as a dot, before the top and
        // bottom margins are added.
        float pageControlHeight = mPageControlHeight == 0 ? pageDotSize.height : mPageControlHeight;
        pageControlHeight += mPageControlMargin.top + mPageControlMargin.bottom;

        float x = (getBounds().width - pageControlWidth) / 2;
        float y = getBounds().height + (pageControlHeight - pageDotSize.height) / 2;
        float w = pageControlWidth;
        float h = pageDotSize.height;

        if (mInnerPageControl) {
            y -= pageControlHeight;
        }
        // A top gravity replaces the bottom-based y entirely, so the inner adjustment made just
        // above is discarded and applied again in the top form.
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            y = -(pageDotSize.height + pageControlHeight) / 2;
            if (mInnerPageControl) {
                y += pageControlHeight;
            }
        }
        // Left and right gravity use the side margins, while centred placement ignores them.
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
            x = mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
            x = getBounds().width - (mPageControlMargin.right + pageControlWidth);
        }

        // Calc according to absolute position
        x += getFrame().x;
        y += getFrame().y;

        Rect frame = new Rect(x, y, w, h);
        mPageControl.setFrame(frame);
    }

    /**
     * Mirrors the scroller's page count and current page, and hides the indicator for zero or one
     * page even when the indicator is enabled.
     */
    protected void updatePageControl() {
        mPageControl.setNumberOfPages(mPagesView.getNumberOfPages());
        mPageControl.setCurrentPage(mPagesView.getCurrentPage());
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
    }

    /**
     * Counts the named collection in mCatalog, filtered by the category identifier when a category
     * is set.
     */
    public int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
        }
        return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
    }

    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mCategory != null) {
            return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier());
        }
        return mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName);
    }

    /**
     * Never returns null. It first searches the catalog, then the subcatalog when one is given,
     * and otherwise builds a category unit whose data holds the identifier and "has-own-sbml" set
     * to "yes". Its type is the subcatalog identifier whenever a subcatalog was searched, and the
     * catalog identifier otherwise.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(String categoryIdentifier, String subcatalogIdentifier) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(categoryIdentifier);
        String categoryType = mCatalog.getIdentifier();

        if (category == null && subcatalogIdentifier != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
            categoryType = subcatalogIdentifier;
        }

        if (category == null) {
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
                put("id", categoryIdentifier);
                put("has-own-sbml", "yes");
            }};

            category = new DisplayUnit(categoryIdentifier, "category", categoryType, dataDict);
        }

        return category;
    }

    // Override methods

    public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
        // One page per display unit, so the page count follows the category filter.
        return getNumberOfDisplayUnits();
    }

    /**
     * The catalog supplies the display unit and the owner's DataSource builds the page view for
     * it.
     */
    public View pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndex(index);
        return getDataSource().cardViewGetPageViewForDisplayUnit(this, displayUnit, index);
    }

    /**
     * The indicator reads its current page from the scroller, so it is updated correctly before
     * mCurrentPage is changed.
     */
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated) {
        if (mHasPageControl) {
            updatePageControl();
        }

        mCurrentPage = index;

        // The owner is told of the new page only when it implements Delegate.
        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate) getOwner();
            delegate.cardViewDidAppearPageAtIndex(this, index);
        }
    }

    /**
     * Scroll and drag events need no handling here.
     */
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {}
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {}
    public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {}
    public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {}
    public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {}
    public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {}

    /**
     * A newly loaded page is told it appeared only when it has a catalog.
     */
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null && pageView.getCatalog() != null) {
            pageView.didAppear();
        }
    }

    /**
     * A page about to be unloaded is told it disappeared, matching the didAppear call sent when it
     * loaded.
     */
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    @Override
    public void release() {
        // The scroller is released after the superclass has released its own resources.
        super.release();

        mPagesView.release();
    }

    // Inner classes

    public interface DataSource {
        /**
         * Supplies the page view for one display unit at a page index; getDataSource expects the
         * owner to provide it.
         */
        CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView cardObjectView, DisplayUnit displayUnit, int index);
    }

    /**
     * Optional owner callback that receives the index of each page the scroller moves to.
     */
    public interface Delegate {
        void cardViewDidAppearPageAtIndex(CardObjectView cardObjectView, int index);
    }
}
