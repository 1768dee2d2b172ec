package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusChartView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTimeProfile;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import org.liquidplayer.javascript.JSValue;

/**
 * Store screen view that builds store-specific object views, serves as data source and delegate
 * for panes, banner, showcase, card, cell and widget views, runs page scripts, and forwards
 * purchase queries and UI requests to mDelegate when one is set.
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource,
        ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource,
        StoreBaseViewExport
{
    /**
     * Registries keyed first by identifier, then by role name such as "timeLabel". Each holds the
     * list of objects registered under that pair.
     */
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mProductsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mItemsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mFilesDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mMembershipsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mPointsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mCatalogsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mURLsDict;
    protected HashMap<String, HashMap<String, ArrayList<Object>>> mTimesDict;

    protected ArrayList<PapyrusLabel> mDateLabels;

    private ArrayList<PanesObjectView> mPanesViews;
    private ArrayList<ShowcaseObjectView> mShowcaseViews;
    private ArrayList<StoreObjectView> mStoreViews;

    /**
     * When true, script calls go to mScriptContext rather than getScriptContext().
     */
    protected boolean mDisappeared;
    protected BKScriptContext mScriptContext;
    protected Delegate mDelegate;
    private DisplayUnit mDisplayUnit;

    protected BKLabel mStatsLabel;
    protected BKGeometry.BKGravity mStatsGravity;
    protected BKTimeProfile mStatsProfile;

    /**
     * Appends to the list rather than replacing, so every label passed here is kept.
     */
    public void setDateLabel(PapyrusLabel dateLabel) {
        mDateLabels.add(dateLabel);
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }


    /**
     * Labels are grouped per source. Registering the same label twice stores it twice.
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


    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper helper){
        PapyrusObjectView view = null;

        // Showcase classes are looked up by "type.subtype" when a subtype is present. For example,
        // type "grid" with subtype "wide" gives "grid.wide". An empty subtype keeps the plain
        // type.
        if (object.getType().equals("showcase")) {
            String type = object.valueForProperty("type");
            String subtype = object.valueForProperty("subtype");

            if (subtype.length() > 0)
                type = String.format("%s.%s", type, subtype);

            Class objectClass = ShowcaseObjectView.getObjectClassForType(type);
            if (objectClass == null)
                objectClass = ShowcaseObjectView.class;

            Rect objectFrame = PapyrusObjectView.getFrameRectForObject(object);
            // Owner and delegate are set before setObject, so both are in place when the object is
            // applied.
            ShowcaseObjectView showcaseView = (ShowcaseObjectView) BKView.createViewForClass(objectClass, getContext(), objectFrame);
            showcaseView.setOwner(this);
            showcaseView.setDelegate(sbmlView);
            showcaseView.setObject(object, helper);
            view = showcaseView;

        } else if (object.getType().equals("ad")) {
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
            // Types not handled here are built by the SBML view, with this view passed in.
            view = sbmlView.createViewForStockObject(object, this, helper);
        }

        return view;
    }


    public void performScriptForAction(final String script, final String action, final HashMap<String, Object> params) {
        // After the view has disappeared, the stored mScriptContext is used instead of
        // getScriptContext(). If the chosen context is null, nothing is queued and the call is
        // dropped without notice.
        final BKScriptContext context = mDisappeared ? mScriptContext : getScriptContext();
        if (context != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    // The function is looked up when the queued operation runs, not when it is
                    // queued. A name with no function at that point is skipped without error.
                    JSValue function = context.getObjectForKeyedSubscript(script);
                    if (function != null) {
                        if (params != null)
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action, params}));
                        else
                            context.callWithArguments(function, BKArrayList.getArrayWithObjects(new Object[]{action}));
                    }
                }
            };

            context.addOperation(operation);
        }
    }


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
        final String action = params.valueForProperty("action");
        if (action != null) {
            // The action runs after a 10 ms delay, never inside this call. "close-popup" is
            // checked only after the action has fired, so the popup is dismissed after the action,
            // not before it.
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
        final String action = params.valueForProperty("action", "noop");
        // A missing "action" counts as "noop". When the action is "script", this method does
        // nothing, even if a script is given.
        if (script != null && !action.equals("script")) {
            String formIdentifier = params.valueForProperty("form");
            // If a form is named and fails validation, the script is not run at all. Form data is
            // read now, at queue time, so later edits to the form are not seen.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };

                // The script is queued twice: once through the delegate here, then again on the
                // script context inside performScript. Without a delegate it never runs.
                addOperation(operation);
            }
        }
    }

    public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher){
        final String postAction = params.valueForProperty("post-action");
        if (postAction != null) {
            // The post-params are read before the delay, so the action gets the values that were
            // current when this method was called.
            final HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(postAction, dispatcher, postParams);
                    // "close-popup" is read from the outer params, not from post-params.
                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                }
            });
        }
    }

    public void performPostScriptForParams(final PapyrusActionParams params){
        final String postScript = params.valueForProperty("post-script");
        String postAction = params.valueForProperty("post-action", "noop");
        // Same rules as performScriptForParams, using "post-script", "post-action" and
        // "post-form".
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
        // An empty "analytics-event" map sends no event.
        if (analyticsEvent.size() > 0) {
            getMainAnalytics().sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value")
            );
        }
    }


    public StoreProduct getPurchasedProductContainsItem(StoreItem item) {
        // A delegate, when set, fully replaces the main store for purchase queries. The main store
        // is consulted only when there is no delegate.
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
     * Without a delegate, the operation is dropped.
     */
    public void addOperation(Runnable operation) {
        if (mDelegate != null)
            mDelegate.storeViewAddOperation(this, operation);
    }


    /*** general stuff ***/

    public void unloadOffscreenViews() {
        // Asks each panes and showcase view to release content that is off screen.
        for (PanesObjectView panesView : mPanesViews) {
            panesView.unloadOffscreenPanes();
        }

        for (ShowcaseObjectView showcaseView : mShowcaseViews) {
            showcaseView.unloadOffscreenCells();
        }
    }

    protected void startProfile() {
        mStatsProfile.reset();
    }

    protected void finishProfile() {
        mStatsLabel.setText(String.format("%s (%s)", mStatsProfile.getStats(), getTitleForStats()));
        mStatsLabel.sizeToFit();
        layoutStatsLabel();
    }

    protected void layoutStatsLabel() {
        // Right or bottom gravity places the label against that edge. Center gravity, checked
        // after, overrides it. For example, with a bounds width of 320 and a label width of 100,
        // right gives x = 220 and center gives x = 110.
        float x = BKGeometry.BKGravity.isRight(mStatsGravity) ? getBounds().width - mStatsLabel.getBounds().width : 0;
        float y = BKGeometry.BKGravity.isBottom(mStatsGravity) ? getBounds().height - mStatsLabel.getBounds().height : 0;
        float w = mStatsLabel.getBounds().width;
        float h = mStatsLabel.getBounds().height;

        if (BKGeometry.BKGravity.isHorzCenter(mStatsGravity))
            x = (getBounds().width - mStatsLabel.getBounds().width) / 2;

        if (BKGeometry.BKGravity.isVertCenter(mStatsGravity))
            y = (getBounds().height - mStatsLabel.getBounds().height) / 2;

        mStatsLabel.setFrame(new Rect(x, y, w, h));
        mStatsLabel.setHidden(false);
        // Keeps the stats label above child views added after it.
        bringChildToFront(mStatsLabel);
    }

    protected String getTitleForStats() {
        // With no display unit, the stats text ends in empty parentheses.
        return (mDisplayUnit != null) ? mDisplayUnit.getIdentifier() : "";
    }

    @Override
    public boolean handleBackPressed() {
        // Store views are asked in list order, and the first one that handles the back press stops
        // the search.
        for (StoreObjectView storeView : mStoreViews) {
            if (storeView.handleBackPressed())
                return true;
        }

        return false;
    }

    /**
     * Creates the inner map and list on first use. Objects are only ever appended, duplicates
     * included, and nothing here removes them.
     */
    private void setObjectForKeyWithProductIdentifier(Object object, String key, String productIdentifier) {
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

    /**
     * Returns the live stored list, or null, not an empty list, when nothing is registered for
     * that identifier and key.
     */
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
        // Files are keyed by "basePath:filename". For example, basePath "books" and filename
        // "a.png" give "books:a.png", and a null basePath gives "null:a.png".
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

    private void setObjectForKeyWithURL(Object object, String key, Uri url) {
        // URLs are keyed by their string form, so only textually equal URLs share an entry.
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
}
