/*
 * Shows one store display unit as a page: setDisplayUnit picks an SBML layout by falling through a
 * chain of resource names, sizes the scroll view below an optional shared navibar, and loads the
 * layout into mSbmlView. An optional per-page navibar is created inside the shared one when the
 * unit asks for it. didAppear and didDisappear drive the loaded objects' lifecycle and run the
 * page's top-section hooks (actions, scripts, guide popup, first responder). Identifier, group and
 * form lookups search the superclass first, then the SBML view, then the page navibar, then the
 * shared navibar. startProfile in setDisplayUnit is paired with finishProfile at the end of
 * didAppear.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePageBaseView extends StoreContainerView {

    /**
     * Holds the loaded SBML page; it is dereferenced without null checks throughout, so it must be
     * set before initSubviews runs.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * Shared navibar, which may be absent; every use is guarded by a null check or by a caller
     * that has checked it.
     */
    protected SubViewNavibarView mNavibarView;
    /**
     * Per-page navibar, created lazily by loadOwnNavibar only while the display unit has its own
     * navibar, and nulled again by unloadOwnNavibar.
     */
    private StorePageNavibarView mPageNavibar;
    /**
     * Only stored and returned by getHostView; nothing in this class reads it.
     */
    private StoreBaseView mHostView;

    public StorePageBaseView(Context context) {
        super(context);
    }

    public StorePageBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Chooses the tablet or phone layout resource and casts the result, so both layouts must
     * inflate to this class.
     */
    public static StorePageBaseView loadFromXml() {
        if (BaseKit.isTablet())
            return (StorePageBaseView)BaseKit.loadFromXml("store_pageview_tablet");
        else
            return (StorePageBaseView)BaseKit.loadFromXml("store_pageview_phone");
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);

        // In profile mode, stats are placed at the bottom-left and mInvertsStats is turned on.
        if (BaseKit.usesProfile()) {
            mStatsGravity = BKGeometry.BKGravity.BottomLeft;
            mInvertsStats = true;
        }
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The SBML view reports back to this page, which is unhooked again in release.
        mSbmlView.setDelegate(this);
        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }

    /**
     * The page navibar takes the delegate when loadOwnNavibar creates it; this method forwards
     * only to mNavibarView.
     */
    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);
        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    public StoreBaseView getHostView() {
        return mHostView;
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // Starts timing at load; finishProfile in didAppear closes the measurement.
        if (BaseKit.usesProfile())
            startProfile();

        // With a null unit, only the superclass state changes; the layout and navibar keep their
        // current contents.
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            boolean hidesNavibar = displayUnit.hidesNavibar();
            // Passes true only when the navibar exists, because setNavibarVisible reads
            // mNavibarView's frame when visible is true.
            setNavibarVisible((mNavibarView != null && !hidesNavibar));
            if (mNavibarView != null)
                reloadNavibar();
            // The navibar is laid out and reloaded before the SBML contents load, so the scroll
            // view already has its final frame.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    public boolean hasValidContents() {
        // True only once the SBML view has a parsed page.
        return mSbmlView.getPage() != null;        
    }

    /**
     * Uses the resolved script only if the resource loader finds a path for it; the resolver can
     * return a default name that has no resource, and in that case the superclass context is used.
     */
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    public String getScreenName() {
        // The screen name is the resolved SBML file name, e.g. "news_page.sbml", when a display
        // unit is set.
        return (getDisplayUnit() != null) ? getSbmlNameForDisplayUnit(getDisplayUnit()) : super.getScreenName();
    }

    public void didAppear() {
        super.didAppear();
        // Objects are activated before slave views are attached and before the top-section hooks
        // run, so the actions, scripts and first-responder lookup that follow act on live views.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        presentGuidePopup();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();

        // Matches the startProfile call in setDisplayUnit.
        if (BaseKit.usesProfile())
            finishProfile();
    }

    public void didDisappear() {
        super.didDisappear();
        // Undoes didAppear in the same order: deactivate, detach slaves, cancel pending reloads,
        // then the unload hooks.
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
        if (mNavibarView != null)
            mNavibarView.didSuspend();
    }

    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
        if (mNavibarView != null)
            mNavibarView.didResume();
    }

    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
        if (mNavibarView != null)
            mNavibarView.discardCaches();
    }

    public void updateStatus() {
        super.updateStatus();
        if (mNavibarView != null)
            updateNavibar();
    }

    public void setScrollsToTop(boolean value) {
        // A showcase view, when present, owns scroll-to-top instead of the SBML view.
        ShowcaseObjectView showcaseView = getShowcaseView();
        if (showcaseView != null)
            showcaseView.setScrollsToTop(value);
        else
            mSbmlView.setScrollsToTop(value);
    }

    public boolean scrollsToTop() {
        ShowcaseObjectView showcaseView = getShowcaseView();
        return (showcaseView != null) ? showcaseView.scrollsToTop() : mSbmlView.scrollsToTop();
    }

    /**
     * The first source that returns non-null data wins, in the order superclass, SBML view, page
     * navibar, shared navibar.
     */
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        HashMap<String,Object> data = super.getFormDataForIdentifier(identifier);
        if (data == null)
            data = mSbmlView.getFormDataForIdentifier(identifier);
        if (data == null && mPageNavibar != null)
            data = mPageNavibar.getFormDataForIdentifier(identifier);
        if (data == null && mNavibarView != null)
            data = mNavibarView.getFormDataForIdentifier(identifier);
        return data;
    }

    /**
     * Short-circuits on the first failure; every source that exists must validate, and an absent
     * navibar counts as valid.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        return super.validateFormDataForIdentifier(identifier)
            && mSbmlView.validateFormDataForIdentifier(identifier)
            && (mPageNavibar == null || mPageNavibar.validateFormDataForIdentifier(identifier))
            && (mNavibarView == null || mNavibarView.validateFormDataForIdentifier(identifier));
    }

    /**
     * Same precedence as getFormDataForIdentifier, so an identifier defined in both the superclass
     * and the SBML page resolves to the superclass view.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        if (objectView == null && mPageNavibar != null)
            objectView = mPageNavibar.getObjectViewForIdentifier(identifier);
        if (objectView == null && mNavibarView != null)
            objectView = mNavibarView.getObjectViewForIdentifier(identifier);
        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The superclass list is extended in place, giving the order superclass, SBML, page
        // navibar, shared navibar, with duplicates kept.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        if (mPageNavibar != null)
            objectViews.addAll(mPageNavibar.getObjectViewsForGroup(group));
        if (mNavibarView != null)
            objectViews.addAll(mNavibarView.getObjectViewsForGroup(group));
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        // Built the same way as getObjectViewsForGroup, by appending to the superclass list.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        if (mPageNavibar != null)
            objectViews.addAll(mPageNavibar.getObjectViewsForOwner(owner));
        if (mNavibarView != null)
            objectViews.addAll(mNavibarView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    public boolean handleBackPressed() {
        // The SBML view gets the back press first; the superclass handles it only if the SBML view
        // does not.
        return mSbmlView.handleBackPressed() ? true : super.handleBackPressed();
    }

    /**
     * When visible is true, mNavibarView must be non-null. Example: navibar maxY 44 and bounds
     * height 600 give an SBML frame of (0, 44, width, 556); when hidden, the SBML view fills the
     * bounds from y = 0.
     */
    protected void setNavibarVisible(boolean visible) {
        float navibarHeight = visible ? mNavibarView.getFrame().getMaxY() : 0.0f;
        float x = 0.0f;
        float y = visible ? navibarHeight : 0.0f;
        float width = getBounds().width;
        float height = getBounds().height - navibarHeight;
        mSbmlView.setFrame(new Rect(x, y, width, height));
        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    protected void reloadNavibar() {
        // The disappear, rebind, appear cycle makes the shared navibar drop state tied to the
        // previous subview before it binds to the containing subview under "page".
        mNavibarView.didDisappear();
        mNavibarView.setSubView(getContainingSubview(), "page");
        mNavibarView.didAppear();

        boolean hasOwnTitle = getDisplayUnit().hasOwnTitle();
        if (hasOwnTitle)
            mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());

        // A unit with its own navibar creates the page navibar on first use and rebinds it to the
        // current unit each time; a unit without one removes any page navibar left from an earlier
        // unit.
        if (getDisplayUnit().hasOwnNavibar()) {
            if (mPageNavibar == null)
                loadOwnNavibar();
            mPageNavibar.didDisappear();
            mPageNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
            mPageNavibar.didAppear();
            if (hasOwnTitle)
                mPageNavibar.setTitle(getDisplayUnit().getNavibarTitle());
            // Each back button of the shared navibar is added to the page navibar, so the page
            // navibar shows them as well.
            for (PapyrusButton backButton : mNavibarView.getBackButtons())
                mPageNavibar.addView(backButton);
        }
        else if (mPageNavibar != null)
            unloadOwnNavibar();
    }

    /**
     * Updates the shared navibar and then the page navibar; callers must ensure mNavibarView is
     * non-null.
     */
    protected void updateNavibar() {
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
        if (mPageNavibar != null) {
            mPageNavibar.updateStatus();
            mPageNavibar.updateSubviews();
        }
    }

    protected void loadOwnNavibar() {
        // Sized to the shared navibar's bounds and flexible in both dimensions, so it follows the
        // shared navibar's size. Touches go to the shared navibar, and it is added as that
        // navibar's child.
        mPageNavibar = new StorePageNavibarView(getContext(), mNavibarView.getBounds());
        mPageNavibar.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mPageNavibar.setBackgroundColor(Color.TRANSPARENT);
        mPageNavibar.setDelegate(getDelegate());
        mPageNavibar.setLayout(getLayout());
        mPageNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mPageNavibar);
    }

    protected void unloadOwnNavibar() {
        // Clearing the field lets reloadNavibar create a fresh page navibar next time.
        mPageNavibar.removeFromSuperview();
        mPageNavibar = null;
    }

    protected void attachSlaveViews() {
        // Owners are looked up from the topmost store view, so an object on this page can attach
        // to an owner view anywhere in the store hierarchy.
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            // Objects with no view or an empty owner string are skipped, as are owners that cannot
            // be found.
            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null)
                    ownerView.attachSlaveView(slaveView);
            }
        }
    }

    /**
     * Mirrors attachSlaveViews, resolving owners again at disappear time and detaching each slave
     * from them.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null)
                    ownerView.detachSlaveView(slaveView);
            }
        }
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Reads the page's top-section hooks; with no top section or no "action-when-loaded"
        // value, nothing happens.
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String,Object> actionParamsMap = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsMap);

            HashMap<String,Object> paramsMap = params.paramsForProperty("params");
            // Copies each entry of the nested "params" map onto the action params as a top-level
            // property, so {"params": {"id": "42"}} also sets property "id" to "42". The values
            // are cast to String.
            for (String key : paramsMap.keySet())
                params.setValueForProperty(key, (String)paramsMap.get(key));

            // The final copies let the anonymous Runnable capture these values.
            final String actionCopy = action;
            // The action is deferred by 10 units of delay, while the post-action and post-script
            // below are called synchronously, so they start before the action fires.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionCopy, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            // A script with a "form-when-loaded" identifier runs only if that form validates, and
            // it receives the form data gathered now, not when the operation executes.
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                final String scriptCopy = script;
                Runnable operation = new Runnable() {
                    public void run() { performScript(scriptCopy, formData); }
                };
                // The script runs through addOperation rather than inline.
                addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, but reading the "-when-unloaded" properties; it is
     * called from didDisappear.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String,Object> actionParamsMap = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsMap);

            HashMap<String,Object> paramsMap = params.paramsForProperty("params");
            for (String key : paramsMap.keySet())
                params.setValueForProperty(key, (String)paramsMap.get(key));

            final String actionCopy = action;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionCopy, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same as performScriptWhenLoaded with the "-when-unloaded" keys, so a failing form validation
     * skips the unload script.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                final String scriptCopy = script;
                Runnable operation = new Runnable() {
                    public void run() { performScript(scriptCopy, formData); }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Same steps as the loaded action, but reading "action-when-touched" and
     * "params-when-touched"; it is triggered by a single tap in touchesEnded.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String,Object> actionParamsMap = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(actionParamsMap);

            HashMap<String,Object> paramsMap = params.paramsForProperty("params");
            for (String key : paramsMap.keySet())
                params.setValueForProperty(key, (String)paramsMap.get(key));

            final String actionCopy = action;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionCopy, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * The touch-time script counterpart, gated by "form-when-touched" validation.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String,Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                final String scriptCopy = script;
                Runnable operation = new Runnable() {
                    public void run() { performScript(scriptCopy, formData); }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Runs last in didAppear, so the identifier is looked up across all sources once the page
     * objects are active.
     */
    protected void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String firstResponder = (topSection != null) ? topSection.valueForProperty("first-responder") : null;
        if (firstResponder != null) {
            PapyrusObjectView responderView = getObjectViewForIdentifier(firstResponder);
            if (responderView != null)
                responderView.becomeFirstResponder();
        }
    }

    /**
     * Only a delegate can show the guide popup; without one, the "guide-popup" value is ignored.
     */
    protected void presentGuidePopup() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String guideIdentifier = (topSection != null) ? topSection.valueForProperty("guide-popup") : null;
        if (guideIdentifier != null) {
            if (mDelegate != null)
                mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guideIdentifier);
        }
    }

    /**
     * A unit with its own SBML uses "<identifier>_page.sbml" if that resource exists, e.g.
     * "news_page.sbml". Otherwise banner, showcase and collection units go through the typed
     * lookup, and any other type gets "catalog_default_page.sbml", which is not checked for
     * existence.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String name = String.format("%s_page.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        String name = "catalog_default_page.sbml";

        if (displayUnit.getType().equals("banner"))
            name = getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        else if (displayUnit.getType().equals("showcase"))
            name = getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        else if (displayUnit.getType().equals("collection"))
            name = getSbmlNameForDisplayUnitWithType(displayUnit, "collection");

        return name;
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // Category and subcatalog come from the unit's environment; "alternate-name" replaces the
        // owner as the identifier in the generated names.
        String subcatalogIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String identifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (identifier == null)
            identifier = displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        String name = null;

        // Example: category "fiction" found with its own SBML and template "wide" tries
        // "fiction_page_wide.sbml", then "fiction_page.sbml", then
        // "category_<identifier>_wide_page.sbml" and "category_<identifier>_page.sbml". An unknown
        // category uses its raw identifier; a found category without its own SBML skips its two
        // names.
        if (categoryIdentifier != null) {
            // Look for the SBML for this display unit under the specified category.
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
            if (category == null || category.hasOwnSbml()) {
                if (template != null) {
                    name = String.format("%s_page_%s.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier, template);
                    if (resourceLoader.getResourcePathWithName(name) != null)
                        return name;
                }

                name = String.format("%s_page.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(name) != null)
                    return name;
            }

            // Look for the SBML for this display unit under the default category.

            if (template != null) {
                name = String.format("category_%s_%s_page.sbml", identifier, template);
                if (resourceLoader.getResourcePathWithName(name) != null)
                    return name;
            }

            name = String.format("category_%s_page.sbml", identifier);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        // Look for the SBML for this display unit under this display unit.

        if (template != null) {
            // With no category match, or no category, the type-and-identifier names come next: for
            // type banner, owner "spring" and template "wide", first
            // "banner_spring_wide_page.sbml", then "banner_spring_page.sbml".
            name = String.format("%s_%s_%s_page.sbml", typeName, identifier, template);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        name = String.format("%s_%s_page.sbml", typeName, identifier);
        if (resourceLoader.getResourcePathWithName(name) != null)
            return name;

        // Fall back to the default SBML for this type.

        if (template != null) {
            // The last step with a template checks "banner_default_wide_page.sbml"; the final
            // "<type>_default_page.sbml" is returned without checking that it exists.
            name = String.format("%s_default_%s_page.sbml", typeName, template);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        name = String.format("%s_default_page.sbml", typeName);
        return name;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with ".js" names; a unit's own script is considered only
     * when hasOwnSbml is true.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (displayUnit.hasOwnSbml()) {
            String name = String.format("%s_page.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        String name = "catalog_default_page.js";

        if (displayUnit.getType().equals("banner"))
            name = getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        else if (displayUnit.getType().equals("showcase"))
            name = getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        else if (displayUnit.getType().equals("collection"))
            name = getScriptNameForDisplayUnitWithType(displayUnit, "collection");

        return name;
    }

    /**
     * Same candidate order as getSbmlNameForDisplayUnitWithType with ".js" suffixes, e.g.
     * "fiction_page_wide.js" and then "banner_spring_page.js"; the last default name is also
     * returned unchecked.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeName) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String subcatalogIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String identifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (identifier == null)
            identifier = displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

        String name = null;

        if (categoryIdentifier != null) {
            // Look for the script for this display unit under the specified category.
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogIdentifier);
            if (category == null || category.hasOwnSbml()) {
                if (template != null) {
                    name = String.format("%s_page_%s.js", (category != null) ? category.getIdentifier() : categoryIdentifier, template);
                    if (resourceLoader.getResourcePathWithName(name) != null)
                        return name;
                }

                name = String.format("%s_page.js", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(name) != null)
                    return name;
            }

            // Look for the script for this display unit under the default category.

            if (template != null) {
                name = String.format("category_%s_%s_page.js", identifier, template);
                if (resourceLoader.getResourcePathWithName(name) != null)
                    return name;
            }

            name = String.format("category_%s_page.js", identifier);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        // Look for the script for this display unit under this display unit.

        if (template != null) {
            name = String.format("%s_%s_%s_page.js", typeName, identifier, template);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        name = String.format("%s_%s_page.js", typeName, identifier);
        if (resourceLoader.getResourcePathWithName(name) != null)
            return name;

        // Fall back to the default script for this type.

        if (template != null) {
            name = String.format("%s_default_%s_page.js", typeName, template);
            if (resourceLoader.getResourcePathWithName(name) != null)
                return name;
        }

        name = String.format("%s_default_page.js", typeName);
        return name;
    }

    public HashMap<String, String> getEnvironment() {
        StoreCatalogBaseView catalogView = getContainingCatalogView();
        HashMap<String, String> environment;
        // Catalog entries come first and superclass entries are put over them, so a key present in
        // both takes the superclass value.
        if (catalogView != null) {
            environment = catalogView.getEnvironment();
            environment.putAll(super.getEnvironment());
        }
        else
            environment = super.getEnvironment();
        return environment;
    }

    public void touchesEnded(MotionEvent ev) {
        // Only a single tap runs the touch hooks, the action before the script; every touch end
        // still reaches the superclass.
        if (isSingleTapUp(ev)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(ev);
    }

    public void release() {
        super.release();
        // The delegate is cleared before release so the SBML view no longer calls back into this
        // page.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
