/*
 * Shows a rotating banner of pages, each built for a DisplayUnit read from a StoreCatalog banner
 * or collection. setObject reads the object's properties, configures the BKBannerView and its page
 * control, settles the banner name, lays out, and loads now or on activation. reloadData first
 * shows what the catalog already holds. When the data comes from a URL, a file or a script, it
 * loads that data in the background, writes it into the catalog and reloads the pages on the main
 * thread. The banner view gets page counts and views from this class, which takes page views from
 * its owner, and reports page changes back here so the page control follows them. Most lifecycle,
 * lookup and form methods pass the call to each page view the banner view returns, skipping
 * indices that return null.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.basekit.BKBannerView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.URLUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.liquidplayer.javascript.JSValue;

/**
 * This object is the banner view's own delegate and data source; initSubviews wires both and
 * didDeactivate clears them.
 */
public class BannerObjectView extends StoreObjectView implements BKBannerView.Delegate, BKBannerView.DataSource {

    /**
     * Called from bannerViewDidAppearPageAtIndex, but only when the owner implements this
     * interface.
     */
    public interface Delegate {
        void bannerViewDidAppearPageAtIndex(BannerObjectView bannerObjectView, int index);
    }

    /**
     * getDataSource casts the owner to StoreBaseView and returns it as this interface, so the
     * owner builds every page view.
     */
    public interface DataSource {
        BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerObjectView, DisplayUnit displayUnit);
    }

    /**
     * Key of the banner or collection in the catalog. Any "collection" text is stripped from it,
     * and while it is still "__DEFAULT__" it takes the data URL, filename or script name instead.
     */
    private String mName;
    private String mAlternateName;
    private String mSubcatalog;
    private StoreCatalog mCatalog;
    private DisplayUnit mCategory;
    private BKBannerView mBannerView;
    private String mDataScript;
    private String mDataPath;
    private String mDataKey;
    private Uri mDataURL;
    private String mFilename;
    /**
     * Inverse of the "lazy-loading" property. When false, loading waits for didActivate.
     */
    private boolean mLoadsImmediately;
    private boolean mBackgroundLoading;
    private boolean mDataDownloadable;

    /**
     * Chooses the collection calls over the banner calls in the catalog, the main store and the
     * data-update helpers.
     */
    protected boolean mUsesCollection;
    /**
     * When true the page control is drawn over the banner; otherwise the banner is shortened to
     * make room for it.
     */
    protected boolean mInnerPageControl;
    protected BKPageControl mPageControl;
    protected boolean mHasPageControl;
    /**
     * Zero means the page control takes the height of a page dot.
     */
    protected float mPageControlHeight;
    protected Side mPageControlMargin;
    /**
     * A zero size means the size of the active page dot image is used.
     */
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected BKGeometry.BKGravity mPageControlPosition;

    /**
     * Always reports a zero size, whatever helper and parent rect are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentRect) {
        return new Size(0.0f, 0.0f);
    }

    public BannerObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Both subviews are created once here. The page control starts hidden until setObject decides
     * whether to show it.
     */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        mBannerView = new BKBannerView(getContext(), getBounds());
        mBannerView.setAutoresizingMask(BKViewAutoresizingNone);
        mBannerView.setDelegate(this);
        mBannerView.setDataSource(this);
        addView(mBannerView);

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(BKViewAutoresizingNone);
        mPageControl.setHidden(true);
        addView(mPageControl);
    }

    /**
     * Places the banner and the page control. Example: 8x8 dots, 3 pages, spacing 6, height 0,
     * margins 4 and 4, and bounds 320x200 at the bottom and not inner. The control is 3*8+6*2 = 36
     * wide and the strip is 8+4+4 = 16 high. The banner becomes 320x184 at y 0, and the control
     * sits at x (320-36)/2 = 142, y 200-(8+16)/2 = 188, which centers the dots in that strip.
     */
    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        Size pageDotSize = new Size(0.0f, 0.0f);
        float pageControlWidth = 0.0f;
        float pageControlHeight = 0.0f;

        if (mHasPageControl) {
            // Zero-size check from the rule on mPageDotSize. The image size is measured on each
            // layout.
            if (mPageDotSize.equals(new Size(0.0f, 0.0f))) {
                pageDotSize = ImageUtils.getImageSize(mPageControl.getActivePageDot());
            } else {
                pageDotSize = mPageDotSize;
            }
            // Math.max keeps the spacing term at zero when there are no pages, so 0 pages gives a
            // width of 0, not -spacing.
            pageControlWidth = (pageDotSize.width * mPageControl.getNumberOfPages()) + (mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0));
            pageControlHeight = mPageControlHeight != 0.0f ? mPageControlHeight : pageDotSize.height;
            // The strip height includes both margins, so it is the space taken from the banner
            // below or above.
            pageControlHeight += mPageControlMargin.top + mPageControlMargin.bottom;
        }

        float x = 0.0f, y = 0.0f, w = getBounds().width, h = getBounds().height;

        // Only an outer control takes space from the banner. At the top the banner also moves down
        // by the strip height, so with the numbers above it sits at y 16.
        if (mHasPageControl && !mInnerPageControl) {
            h -= pageControlHeight;
            if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
                y += pageControlHeight;
            }
        }

        if (!mBannerView.getBounds().equals(new Size(w, h))) {
            mBannerView.setFrame(new Rect(x, y, w , h));
        }

        if (mHasPageControl) {
            x = (getBounds().width - pageControlWidth) / 2.0f;
            // Centers the dot row in the bottom strip. With the numbers above, the strip spans 184
            // to 200 and the dots span 188 to 196.
            y = getBounds().height - (pageDotSize.height + pageControlHeight) / 2.0f;
            w = pageControlWidth;
            h = pageDotSize.height;
            // An inner control moves up by one strip height onto the banner, for example from y
            // 188 to y 172.
            if (mInnerPageControl) {
                y -= pageControlHeight;
            }
            // Top placement replaces the earlier y, including the inner shift. With the numbers
            // above it gives (16-8)/2 = 4.
            if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
                y = (pageControlHeight - pageDotSize.height) / 2.0f;
            }
            // Left or right placement drops the centering and uses only that side's margin. Right
            // gives 320-(4+36) = 280 with a right margin of 4.
            if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
                x = mPageControlMargin.left;
            }
            if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
                x = getBounds().width - (mPageControlMargin.right + pageControlWidth);
            }
            mPageControl.setFrame(new Rect(x, y, w, h));
        }
    }

    /**
     * The owner must be a StoreBaseView, or the cast throws ClassCastException.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    /**
     * The order matters: mCatalog must be set before the category lookup, which reads mCatalog.
     * The layout must run after the page-control settings are read. Loading comes last.
     */
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A 'banner' object whose name ends in "collection" is backed by a collection
        // of the name without that suffix.

        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalog = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String category = valueForProperty("category", null);

        // replace removes every occurrence, not just the suffix. "topcollection" becomes "top",
        // and "collectionbannercollection" becomes "banner".
        if (name.endsWith("collection")) {
            name = name.replace("collection", "");
            mUsesCollection = true;
        }

        mName = name;
        mAlternateName = alternateName;
        // The default catalog is used unless a "catalog" identifier names another one.
        mCatalog = getDefaultCatalog();
        if (catalog != null) {
            mCatalog = getCatalogForIdentifier(catalog);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        if (category != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);
        }

        // "lazy-loading" defaults to true, so by default nothing loads until didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);
        mBannerView.setTransitionStyle(getTransitionStyleForProperty("transition-style"));
        mBannerView.setRotateInterval(floatValueForProperty("rotate-interval", 7.0f));
        mBannerView.setDuration(floatValueForProperty("transition-duration", 0.3f));

        // The page-control fields are read only when the control is enabled. layoutSubviews also
        // reads them only under mHasPageControl, so the values left over from a disabled state are
        // never used.
        mHasPageControl = boolValueForProperty("has-page-control", true);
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
        mPageControl.setHidden(!mHasPageControl);

        // Name fallbacks are applied in order: data URL, then filename, then data script. Each one
        // applies only while the name is still "__DEFAULT__", so the first one present wins. A
        // data URL counts only when "data-downloadable" is true.
        if (mDataDownloadable) {
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);
            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                mName = mDataURL.toString();
            }
        }
        mFilename = valueForProperty("filename", null);
        if (mFilename != null && mName.equals("__DEFAULT__")) {
            mName = mFilename;
        }
        mDataScript = valueForProperty("data-script", null);
        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            mName = mDataScript;
        }

        // Laid out before any load, so the banner view has its final frame when reloadPages runs.
        layoutSubviews();

        if (mLoadsImmediately) {
            reloadData();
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

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public BKBannerView getBannerView() {
        return mBannerView;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    /**
     * reloadPages shows the catalog's current contents at once. requestPages then refreshes them
     * without blocking and calls reloadPages again when done. The loaded actions and scripts run
     * right after this, without waiting for that refresh.
     */
    @Override
    public void reloadData() {
        reloadPages();

        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            requestPages();
        }

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Besides its own status, each returned page view refreshes its status and subviews.
     */
    @Override
    public void updateStatus() {
        super.updateStatus();

        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.updateStatus();
                bannerPageView.updateSubviews();
            }
        }
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        mBannerView.setDataSource((BKBannerView.DataSource)null);
        mBannerView.setDelegate((BKBannerView.Delegate)null);
        mBannerView.stopRotating();
    }

    @Override
    public boolean isEqualToObjectView(StoreObjectView objectView) {
        boolean ret = false;

        if (objectView instanceof BannerObjectView) {
            BannerObjectView bannerObject = (BannerObjectView)objectView;
            if (mName.equals(bannerObject.getName()) &&
                    (mAlternateName == null || bannerObject.getAlternateName() == null || mAlternateName.equals(bannerObject.getAlternateName())) &&
                    mCatalog.getIdentifier().equals(bannerObject.getCatalog().getIdentifier())) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void disappearSubviews() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.didDisappear();
            }
        }
    }

    @Override
    public void suspendSubviews() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.didSuspend();
            }
        }
    }

    @Override
    public void resumeSubviews() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.didResume();
            }
        }
    }

    @Override
    public void discardCachesForSubViews() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.discardCaches();
            }
        }
    }

    @Override
    public boolean needsInquiringPoints() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null && bannerPageView.needsInquiringPoints()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateExpiryLabels() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.updateExpiryLabels();
            }
        }
    }

    @Override
    public void updateDateLabels() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.updateDateLabels();
            }
        }
    }

    @Override
    public void updateMediaViews() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                bannerPageView.updateMediaViews();
            }
        }
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                HashMap<String, Object> formData = bannerPageView.getFormDataForIdentifier(identifier);
                if (formData != null)
                    return formData;
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                if (!bannerPageView.validateFormDataForIdentifier(identifier))
                    return false;
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            int count = mBannerView.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (bannerPageView != null) {
                    PapyrusObjectView objectView = bannerPageView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The superclass results come first and each page's matches are appended in page order.
        // The list from super is extended in place and returned.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        synchronized (this) {
            int count = mBannerView.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (bannerPageView != null) {
                    objectViews.addAll(bannerPageView.getObjectViewsForGroup(group));
                }
            }
            return objectViews;
        }
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        synchronized (this) {
            int count = mBannerView.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                BannerPageView bannerPageView = (BannerPageView) mBannerView.getViewForPageAtIndex(i);
                if (bannerPageView != null) {
                    objectViews.addAll(bannerPageView.getObjectViewsForOwner(owner));
                }
            }
            return objectViews;
        }
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int count = mBannerView.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (bannerPageView != null) {
                    StoreBaseView storeView = bannerPageView.getStoreViewForIdentifier(identifier);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            int count = mBannerView.getNumberOfPages();
            for (int i = 0; i < count; i++) {
                BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (bannerPageView != null) {
                    StoreBaseView storeView = bannerPageView.getHostViewForObjectView(objectView);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    public int getNumberOfPages() {
        return mBannerView.getNumberOfPages();
    }

    public BannerPageView getViewForPageAtIndex(int index) {
        return (BannerPageView)mBannerView.getViewForPageAtIndex(index);
    }

    @Override
    public boolean needsBackgroundLoading() {
        // Loading moves to the background while the banner is scrolling, as well as when
        // "background-loading" is set.
        if (mBackgroundLoading || mBannerView.isScrolling()) {
            return true;
        }
        return super.needsBackgroundLoading();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<>();
        }
        // 지원되는 텐플릿 변수:
        // CELL_COUNT : 현재 보여줄 셀 개수
        variables.put("CELL_COUNT", String.valueOf(getNumberOfPages()));
        return variables;
    }

    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<>();
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }
        // 지원되는 환경 변수:
        // CELL_COUNT : 현재 보여줄 셀 개수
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

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        super.performAction(action, params);
    }

    @Override
    public boolean handleBackPressed() {
        int count = mBannerView.getNumberOfPages();
        for (int i = 0; i < count; i++) {
            BannerPageView bannerPageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (bannerPageView != null) {
                if (bannerPageView.handleBackPressed()) {
                    return true;
                }
            }
        }
        return super.handleBackPressed();
    }

    /**
     * The category identifier is copied into a final local so the background block can use it. A
     * URL, file or script source is loaded off the main thread and written into mCatalog, and the
     * pages reload on the main thread. When nothing loads, the catalog and pages are left as they
     * are. The main-store branches run only when the data is downloadable but has no URL, because
     * reloadData calls this only in that case or when a file or script is set.
     */
    private void requestPages() {
        String identifier = null;
        if (mCategory != null) {
            identifier = mCategory.getIdentifier();
        }
        if (mDataURL != null || mFilename != null || mDataScript != null) {
            final String categoryIdentifier = identifier;
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Object> dataArray = loadDataForPages();
                    if (dataArray != null) {
                        if (mUsesCollection) {
                            updateCollectionOfName(mName, dataArray, categoryIdentifier, mCatalog);
                        } else {
                            updateBannerOfName(mName, dataArray, categoryIdentifier, mCatalog);
                        }
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                reloadPages();
                            }
                        });
                    }
                }
            });
        } else if (mUsesCollection) {
            // Range(0, 0) is passed as the range, and the pages reload in the completion block.
            getMainStore().updateCollectionOfName(mName, identifier, new Range(0L, 0L), null, mCatalog, new RunBlock() {
                @Override
                public void run(Object object) {
                    reloadPages();
                }
            });
        } else {
            getMainStore().updateBannerOfName(mName, identifier, mCatalog, new RunBlock() {
                @Override
                public void run(Object object) {
                    reloadPages();
                }
            });
        }
    }

    /**
     * Each reload returns to page 0 and restarts rotation, so a background refresh moves a banner
     * that the user had scrolled back to page 0.
     */
    private void reloadPages() {
        mBannerView.reloadData();
        mBannerView.setCurrentPage(0);
        mBannerView.startRotating();
        if (mHasPageControl) {
            updatePageControl();
        }
    }

    private void updatePageControl() {
        // The page control follows the banner view's count and is hidden for one page or none. For
        // example, one page hides it and three pages show three dots.
        mPageControl.setNumberOfPages(mBannerView.getNumberOfPages());
        mPageControl.setCurrentPage(0);
        mPageControl.setHidden((mPageControl.getNumberOfPages() <= 1));
    }

    /**
     * With a category, the categorized banner of that name is reset and filled. Otherwise the
     * plain banner of that name is reset and filled.
     */
    protected void updateBannerOfName(String name, ArrayList<Object> data, String categoryIdentifier, StoreCatalog catalog) {
        if (categoryIdentifier != null) {
            catalog.resetCategorizedBannerOfName(name, categoryIdentifier);
            catalog.updateCategorizedBannerOfNameWithData(name, categoryIdentifier, data);
        } else {
            catalog.resetBannerOfName(name);
            catalog.updateBannerOfNameWithData(name, data);
        }
    }

    /**
     * Same reset-then-fill rule as updateBannerOfName, applied to the collection of that name.
     */
    protected void updateCollectionOfName(String name, ArrayList<Object> data, String categoryIdentifier, StoreCatalog catalog) {
        if (categoryIdentifier != null) {
            catalog.resetCategorizedCollectionOfName(name, categoryIdentifier);
            catalog.updateCategorizedCollectionOfNameWithData(name, categoryIdentifier, data);
        } else {
            catalog.resetCollectionOfName(name);
            catalog.updateCollectionOfNameWithData(name, data);
        }
    }

    /**
     * Runs on a background thread from requestPages and returns null when nothing usable loads. A
     * script is looked up by name in the script context, but only while this view is not
     * destroyed. It is called with getScriptArgumentsForPages and its result is converted to a
     * list. Otherwise JSON is parsed from getDataURLForPages. A top-level array is used as it is,
     * and an object is used only through mDataPath.
     */
    protected ArrayList<Object> loadDataForPages() {
        ArrayList<Object> ret = null;

        if (mDataScript != null) {
            BKScriptContext scriptContext = null;
            if (!destroyed()) {
                scriptContext = getScriptContext();
            }

            JSValue function = null;
            if (scriptContext != null) {
                function = scriptContext.getObjectForKeyedSubscript(mDataScript);
            }

            if (function != null) {
                ArrayList<Object> arguments = getScriptArgumentsForPages(scriptContext);
                JSValue value = scriptContext.callWithArguments(function, arguments);
                if (value != null ) {
                    ret = JSValueUtils.toArray(value);
                }
            }
        } else {
            Uri url = getDataURLForPages();
            Object plist = BKJsonParser.parseContentsOfURL(url);
            if (plist instanceof ArrayList<?>) {
                ret = (ArrayList<Object>)plist;
            }
            // An object with no data path yields null, so the catalog is left unchanged.
            if (plist instanceof HashMap<?,?> && mDataPath != null) {
                ret = BKHashMap.getArrayForKey((HashMap<String,Object>)plist, mDataPath);
            }
        }

        return ret;
    }

    protected Uri getDataURLForPages() {
        Uri dataURL = null;
        if (mFilename != null) {
            String path = mCatalog.getResourcePathWithName(mFilename, "Texts");
            if (path != null) {
                dataURL = URLUtils.getFileURLWithPath(path);
            } else {
                dataURL = URLUtils.getURLWithString("file://");
            }
        } else {
            dataURL = mDataURL;
        }
        return dataURL;
    }

    /**
     * Returns an empty list, so the data script gets no arguments unless a subclass overrides
     * this.
     */
    protected ArrayList<Object> getScriptArgumentsForPages(BKScriptContext scriptContext) {
        // TODO: 추가할 인자가 있으면 여기서 구현 (override) //
        return new ArrayList<>();
    }

    /**
     * Chooses one of four catalog counts, by category presence and by collection versus banner.
     * The banner view uses this as its page count.
     */
    public int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            return (mUsesCollection) ? mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier()) :
                    mCatalog.getNumberOfDisplayUnitsInBannerOfNameForCategory(mName, mCategory.getIdentifier());
        }
        return (mUsesCollection) ? mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName) :
                mCatalog.getNumberOfDisplayUnitsInBannerOfName(mName);
    }

    /**
     * Index lookup with the same four-way choice as getNumberOfDisplayUnits, so the indices agree
     * with that count.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mCategory != null) {
            return (mUsesCollection) ? mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, mName, mCategory.getIdentifier()) :
                    mCatalog.getDisplayUnitAtIndexInBannerOfNameForCategory(index, mName, mCategory.getIdentifier());
        }
        return (mUsesCollection) ? mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, mName) :
                mCatalog.getDisplayUnitAtIndexInBannerOfName(index, mName);
    }

    /**
     * Looks in the main catalog first, then in the subcatalog if one is given. If neither has it,
     * a category is built with the identifier and "has-own-sbml" set. The owner becomes the
     * subcatalog whenever the subcatalog was searched, even if that search also failed. For
     * example, "x" missing everywhere with subcatalog "s" gives a category "x" owned by "s".
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String owner = mCatalog.getIdentifier();
        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            owner = subcatalog;
        }
        if (category == null) {
            // 카테고리를 찾지 못하면 임의로 만든 카테고리를 리턴한다 //
            HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            category = new DisplayUnit(identifier, "category", owner, dataDict);
        }
        return category;
    }

    /**
     * A missing or unrecognized value gives SLIDE, the same as "slide".
     */
    private BKBannerView.BKBannerTransitionStyle getTransitionStyleForProperty(String propertyRef) {
        String transitionStyle = valueForProperty(propertyRef, null);
        if (transitionStyle != null) {
            if (transitionStyle.equals("slide")) {
                return BKBannerView.BKBannerTransitionStyle.SLIDE;
            }
            if (transitionStyle.equals("dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.DISSOLVE;
            }
            if (transitionStyle.equals("cross-dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.CROSS_DISSOLVE;
            }
            if (transitionStyle.equals("none")) {
                return BKBannerView.BKBannerTransitionStyle.NONE;
            }
        }
        return BKBannerView.BKBannerTransitionStyle.SLIDE;
    }

    // BKBannerView.DataSource //

    @Override
    public int getNumberOfPagesInBannerView(BKBannerView banner) {
        // The page count comes from the catalog on each call. After the catalog changes, the new
        // count takes effect on the banner view's next reloadData.
        return getNumberOfDisplayUnits();
    }

    @Override
    public View bannerViewGetViewForPageAtIndex(BKBannerView banner, int index) {
        // The owner builds the page view for the display unit at this index; its result is cast to
        // a View.
        return (View)getDataSource().bannerViewGetPageViewForDisplayUnit(this, getDisplayUnitAtIndex(index));
    }

    // BKBannerView.Delegate //

    @Override
    public void bannerViewDidAppearPageAtIndex(BKBannerView banner, int index) {
        // The page control follows the shown page before the owner is notified.
        mPageControl.setCurrentPage(index);
        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate)getOwner();
            delegate.bannerViewDidAppearPageAtIndex(this, index);
        }
    }

    @Override
    public void bannerViewDidLoadPageAtIndex(BKBannerView banner, int index) {
        // A loaded page is told it appeared only when it has a catalog.
        BannerPageView bannerPageView = getViewForPageAtIndex(index);
        if (bannerPageView != null && bannerPageView.getCatalog() != null) {
            bannerPageView.didAppear();
        }
    }

    @Override
    public void bannerViewWillUnloadPageAtIndex(BKBannerView banner, int index) {
        // Each page is told it disappeared before the banner view unloads it, as a counterpart to
        // didAppear at load.
        BannerPageView bannerPageView = getViewForPageAtIndex(index);
        if (bannerPageView != null) {
            bannerPageView.didDisappear();
        }
    }

    @Override
    public void release() {
        super.release();
        mBannerView.release();
    }
}
