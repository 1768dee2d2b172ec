package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Root of a store page: it keeps registries of labels, buttons and progress views keyed by SKU,
 * URL or time source, refreshes them on demand, and forwards the same work to nested store views.
 */
public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource,
        PanesObjectView.Delegate,
        BannerObjectView.DataSource,
        BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate,
        CardObjectView.DataSource,
        CardObjectView.Delegate,
        CellObjectView.DataSource,
        CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExport {

    /**
     * Outer keys are SKUs, URL strings or time sources; inner keys name a role such as
     * "expiryLabel" and map to the views registered for it.
     */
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

    protected Delegate mDelegate;
    private StoreCatalog mCatalog;
    private boolean mExpiryLabelsHidden;
    protected boolean mNeedsInquiringPoints;
    private ArrayList<StoreObjectView> mStoreViews;
    private ArrayList<PanesObjectView> mPanesViews;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    protected ArrayList<PapyrusButton> mActionButtons;
    protected View mDefaultCoverView;
    private DisplayUnit mDisplayUnit;
    protected PapyrusResourceLoader mResourceLoader;
    protected BKScriptContext mScriptContext;

    private String mLayout;

    /**
     * Refreshes expiry and refill labels for every registered SKU, then lets each child store view
     * do the same for its own labels.
     */
    public void updateExpiryLabels()
    {
        //
        // product
        //
        for (String sku : mProductsDict.keySet()) {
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

    public void updateDateLabels()
    {
        // One timestamp is shared by every label so all dates shown in one pass agree.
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

    public void updateMediaViews()
    {
        for (String urlString : mURLsDict.keySet()) {
            HashMap<String, Object> urlDict = BKHashMap.getDictionaryForKey(mURLsDict, urlString);
            // Each key is a URL string, parsed once and shared by all buttons and labels
            // registered under it.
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

    public void updateTimeViews()
    {
        for (String timeSource : mTimesDict.keySet()) {
            HashMap<String, Object> timeDict = BKHashMap.getDictionaryForKey(mTimesDict, timeSource);
            // Expiry time and duration are read once per time source and shared by all its labels
            // and progress views.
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
     * Empties every registry built for the current subviews and clears the points flag, so the
     * next build starts from nothing; the update methods then do no work until views are
     * registered again.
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
     * Only child store views are refreshed here; labels registered on this view are updated by the
     * dedicated update methods.
     */
    public void updateSubviews()
    {
        for (StoreObjectView storeView : mStoreViews) {
            storeView.updateStatus();
        }
    }

    /**
     * Targets are collected before notifying, so the delegate calls walk a separate list and are
     * unaffected by changes to mStoreViews during them. Without a delegate nothing is scheduled.
     */
    public void scheduleToReloadSubviews()
    {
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

    /**
     * Selects the same children as scheduling, those that reload when they appear, so each cancel
     * matches an earlier schedule.
     */
    public void cancelReloadingSubviews()
    {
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

    /**
     * Without a delegate the view reports portrait, which getEnvironment turns into ORIENTATION
     * "portrait".
     */
    public boolean isLandscape()
    {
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

    /**
     * Only the owner's resource loader is kept; getOwner still returns null.
     */
    public void setOwner(StoreObjectView owner)
    {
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

    /**
     * Falls back to the global root controller when no delegate is set.
     */
    public BKViewController getRootViewController()
    {
        if (null != mDelegate) {
            return mDelegate.getRootViewControllerForStoreView(this);
        }
        return BKViewController.getRootViewController();
    }

    public PapyrusResourceLoader getResourceLoader()
    {
        if (null == mResourceLoader) {
            StoreBaseView topmostView = getTopmostContentView();
            // Skipping the topmost view when it is this view stops the lookup from calling itself
            // forever; a view with no loader of its own and no distinct topmost view falls back to
            // the catalog's loader.
            if (null != topmostView && this != topmostView) {
                return topmostView.getResourceLoader();
            }
            return mCatalog.getResourceLoader();
        }
        return mResourceLoader;
    }

    /**
     * The lock ensures loadScriptContext runs once even when several threads ask before the
     * context exists.
     */
    public BKScriptContext getScriptContext()
    {
        synchronized (this) {
            if (null == mScriptContext) {
                mScriptContext = loadScriptContext();
            }
        }
        return mScriptContext;
    }

    /**
     * Later putAll calls overwrite earlier keys, so the order decides who wins: delegate values
     * replace APPID and CATALOG_APPID, display unit data replaces delegate values, and the current
     * date keys are applied last. A display unit string named "YEAR" is therefore always replaced
     * by the real year.
     */
    public HashMap<String, String> getTemplateVariables()
    {
        HashMap<String, String> templateVariables = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        templateVariables.put("APPID", null != getAppID() ? getAppID() : appInfo.getAppID());
        templateVariables.put("HOST_APPID", appInfo.getAppID());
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

        // Only String values are copied; numbers, booleans and nested maps in the data dictionary
        // are dropped.
        if (null != displayUnit.getDataDict()) {
            for (String key : displayUnit.getDataDict().keySet()) {
                Object value = displayUnit.getDataDict().get(key);
                if (value instanceof String) {
                    variables.put(key, (String)value);
                }
            }
        }
        // Written after the data keys, so a data entry named "DISPLAY_UNIT" is always replaced by
        // the unit's identifier.
        variables.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        return variables;
    }

    /**
     * Only called when the cloud reports a login; USER.NAME and USER.EMAIL are left out when user
     * info or the field is null.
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
        Calendar calendar = Calendar.getInstance();

        final String weekdays[] = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

        variables.put("YEAR", String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so March is 2 and is written as "3".
        variables.put("MONTH", String.valueOf(calendar.get(Calendar.MONTH) + 1));
        variables.put("DAY", String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // Calendar.HOUR is the 12-hour field, 0 to 11, so 3 PM gives "3" and noon gives "0".
        variables.put("HOUR", String.valueOf(calendar.get(Calendar.HOUR)));
        variables.put("MINUTE", String.valueOf(calendar.get(Calendar.MINUTE)));
        variables.put("SECOND", String.valueOf(calendar.get(Calendar.SECOND)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 indexes the array,
        // so Sunday gives "SUN".
        variables.put("WEEKDAY", weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        // Milliseconds since the epoch, written as a plain decimal string.
        variables.put("TIMESTAMP", String.valueOf(new Date().getTime()));

        return variables;
    }

    /**
     * Keys are merged in a fixed order where later sources win: base keys, then delegate, display
     * unit, memberships, points and finally the current date. A membership SKU equal to an
     * "item.id" from the display unit ends up as "valid" or "invalid" from the subscription, not
     * from the item.
     */
    public HashMap<String, String> getEnvironment()
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
        String appID = null != getAppID() ? getAppID() : appInfo.getAppID();
        String language = Locale.getDefault().getLanguage();   // like 'ja'

        environment.put("OS", "Android");
        environment.put("LANGUAGE", language);
        environment.put("STORE", getMainStore().getDefaultStore());
        environment.put("APPID", appID);
        environment.put("HOST_APPID", appInfo.getAppID());
        // SANDBOX is only present in sandbox mode; scripts see no key at all otherwise.
        if (BaseKit.usesSandbox()) {
            environment.put("SANDBOX", "yes");
        }

        String orientation = isLandscape() ? "landscape" : "portrait";
        environment.put("ORIENTATION", orientation);

        String loginned = getMainCloud().isLoggedIn() ? "yes" : "no";
        environment.put("LOGGED_IN", loginned);

        String adultStatus = getMainStore().isAdult() ? "verified" : "unknown";
        environment.put("ADULT_STATUS", adultStatus);

        String networkStatus = getNetworkStatus();
        environment.put("NETWORK_STATUS", networkStatus);

        if (null != mLayout) {
            // LAYOUT and SHOWCASE_MODE always carry the same value and are both omitted when no
            // layout is set.
            environment.put("LAYOUT", mLayout);  // alias for SHOWCASE_MODE
            environment.put("SHOWCASE_MODE", mLayout);
        }

        if (null != mCatalog.getAppID()) {
            environment.put("CATALOG_APPID", mCatalog.getAppID());
        }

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

    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        environment.put("DISPLAY_UNIT", displayUnit.getIdentifier());

        // Dates are parsed as "yyyy-MM-dd"; the flag is only added when the catalog considers the
        // date new, and the key is left out otherwise rather than set to "no".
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

        // The item identifier itself becomes the key, sharing the namespace with membership and
        // points SKUs.
        if (BKHashMap.getBoolForKey(displayUnit.getDataDict(), "item.valid")) {
            String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item.id");
            if (null != identifier) {
                environment.put(identifier, "valid");
            }
        }

        return environment;
    }

    public HashMap<String, String> getEnvironmentForMemberships()
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        for (String sku : getMainStore().getSubscriptionList().keySet()) {
            SubscriptionInfo subscriptionInfo = (SubscriptionInfo)getMainStore().getSubscriptionList().get(sku);
            environment.put(sku, subscriptionInfo.isValid() ? "valid" : "invalid");
        }

        return environment;
    }

    public HashMap<String, String> getEnvironmentForPoints()
    {
        HashMap<String, String> environment = new HashMap<String, String>();

        for (String sku : getMainStore().getPointsList().keySet()) {
            PointsInfo pointsInfo = (PointsInfo)getMainStore().getPointsList().get(sku);
            environment.put(sku, pointsInfo.isActivated() ? "activated" : "inactivated");
        }

        return environment;
    }

    public HashMap<String, String> getEnvironmentsForCurrentDate()
    {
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

    public ArrayList<PapyrusObject> getObjects()
    {
        return null;
    }

    public StoreObjectView getObjectViewEqualToObjectView(StoreObjectView objectView)
    {
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.isEqualToObjectView(objectView)) {
                return storeView;
            }
        }
        return null;
    }

    /**
     * This view's own flag short-circuits the search; otherwise the first child store view that
     * needs points makes the answer true.
     */
    public boolean needsInquiringPoints()
    {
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
     * Labels are refreshed right away so the new hidden state shows without waiting for another
     * update.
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
        for (ShowcaseObjectView showcaseView : showcaseViews) {
            // Showcases without their own sort key are sorted by "id".
            String sortKey = null != showcaseView.getSortKey() ? showcaseView.getSortKey() : "id";
            StoreCatalog.ShowcaseSortOrder sortOrder = showcaseView.getSortOrder();
            showcaseView.sortBySortKey(sortKey, sortOrder);
        }
    }

    /**
     * Returns the first non-null form data in child order; null when no child knows the
     * identifier.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        HashMap<String, Object> formData;
        for (StoreObjectView storeView : mStoreViews) {
            formData = storeView.getFormDataForIdentifier(identifier);
            if (null != formData) {
                return formData;
            }
        }
        return null;
    }

    /**
     * Stops at the first child that rejects the form; with no child store views the result is
     * true.
     */
    public boolean validateFormDataForIdentifier(String identifier)
    {
        for (StoreObjectView storeView : mStoreViews) {
            if (!storeView.validateFormDataForIdentifier(identifier)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Within each child, its nested object views are searched before the child's own identifier,
     * and the first child in list order that matches wins.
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

    /**
     * Results are concatenated in child order and are an empty list, never null, when nothing
     * matches.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        ArrayList<PapyrusObjectView> results = new ArrayList<PapyrusObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            results.addAll(storeView.getObjectViewsForGroup(group));
        }
        return results;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> results = new ArrayList<PapyrusObjectView>();
        for (StoreObjectView storeView : mStoreViews) {
            results.addAll(storeView.getObjectViewsForOwner(owner));
        }
        return results;
    }

    /**
     * Child store views are searched before this view's own display unit, so a nested match takes
     * priority over this view.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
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
}
