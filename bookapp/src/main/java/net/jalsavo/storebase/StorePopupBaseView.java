/*
 * Shows a display unit's SBML page as a popup inside a scroll view, and picks the page and its
 * script by checking candidate resource names in a fixed order. When a host view is set and has
 * not disappeared, the environment, resource loader, containing views and action dispatch all
 * defer to that host. Object, form and store lookups search this view, then the page, then the
 * host's and its own topmost content views. setDisplayUnit loads the page, didAppear activates it
 * and runs the top section's "when-loaded" action and script, didDisappear undoes this and runs
 * the "when-unloaded" ones, and a single tap runs the "when-touched" ones.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StorePopupBaseView extends StoreBaseView
{
    /**
     * The scroll view that loads and owns the page objects, and nearly every method here forwards
     * into it. This class never assigns it, but initSubviews uses it right after
     * super.initSubviews(), so it must already be set by then.
     */
    protected PapyrusSbmlScrollView mSbmlView;
    /**
     * The display unit's environment as captured in setDisplayUnit. didResume puts this same map
     * back on the unit, so any environment the unit was given while suspended is replaced.
     */
    protected HashMap<String, Object> mLastEnvironment;
    /**
     * Loader for the current display unit, or null when there is none. When set it comes first in
     * getResourceLoader, so it decides which page and script files are found.
     */
    protected PapyrusResourceLoader mModuleLoader;

    /**
     * The view that presented this popup. Every use checks that it is non-null and not
     * disappeared; otherwise the popup falls back to its own inherited behaviour.
     */
    private StoreBaseView mHostView;

    public StorePopupBaseView(Context context)
    {
        super(context);
    }

    public StorePopupBaseView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StorePopupBaseView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Picks the tablet or phone layout by BaseKit.isTablet(). The cast throws ClassCastException
     * if the inflated root is not this class.
     */
    public static StorePopupBaseView loadFromXml()
    {
        View view;
        if (BaseKit.isTablet()) {
            view = BaseKit.loadFromXml("store_popupview_tablet");
        } else {
            view = BaseKit.loadFromXml("store_popupview_phone");
        }
        return (StorePopupBaseView) view;
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();
        // Runs after the parent's attribute setup, so the transparent colour replaces any
        // background set there.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews()
    {
        super.initSubviews();
        // Makes this popup the page view's delegate; release() clears it again before releasing
        // the page view.
        mSbmlView.setDelegate(this);
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        // The loader must be set before getSbmlNameForDisplayUnit runs, because that method checks
        // every candidate file through getResourceLoader, which prefers mModuleLoader.
        mModuleLoader = (displayUnit != null) ? getModuleLoaderForDisplayUnit(displayUnit) : null;
        mLastEnvironment = (displayUnit != null) ? displayUnit.getEnvironment() : null;
        // With a null unit only the loader and saved environment are cleared; the page already
        // loaded stays in mSbmlView.
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            // While a host is live, both arguments come from it: getEnvironment returns the host's
            // map, and getTemplateVariables merges the host's variables under this view's own.
            mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
        }
    }

    @Override
    public boolean hasValidContents()
    {
        // Contents count as valid only once the page view holds a parsed page, so a name that
        // resolved to a missing file leaves this false.
        return mSbmlView.getPage() != null;
    }

    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        // Precedence is the unit's module loader, then a live host's loader, then the catalog's
        // loader.
        return (mModuleLoader != null) ? mModuleLoader :
               (mHostView != null && !mHostView.isDisappeared()) ? mHostView.getResourceLoader() :
               getCatalog().getResourceLoader();
    }

    @Override
    protected BKScriptContext loadScriptContext()
    {
        // Uses the same kind of name lookup as the page. If the chosen name has no resource path,
        // the inherited script context is used instead. getDisplayUnit() must be non-null here
        // because the name lookup dereferences it.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null)
            return loadScriptContentsOfFile(scriptPath);
        else return super.loadScriptContext();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects()
    {
        // Returns the objects of the loaded page, not those of super.
        return mSbmlView.getObjects();
    }

    public void setHostView(StoreBaseView hostView)
    {
        mHostView = hostView;
    }

    public StoreBaseView getHostView()
    {
        return mHostView;
    }

    @Override
    public String getScreenName()
    {
        // With a unit set, the screen name is the page file chosen for it, for example
        // "summer_popup.sbml". That lookup hits the resource loader again on each call.
        return (getDisplayUnit() != null) ? getSbmlNameForDisplayUnit(getDisplayUnit()) : super.getScreenName();
    }

    @Override
    public void didAppear()
    {
        // Objects are activated before attachSlaveViews links them to their owners. The top
        // section's load action, load script and first responder are handled only after the status
        // update, and in that order.
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
        becomeFirstResponderWhenLoaded();
    }

    @Override
    public void didDisappear()
    {
        // Mirrors didAppear in the same order: objects are deactivated and slaves detached before
        // the unload action and script run. There is no first-responder step here.
        super.didDisappear();
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend()
    {
        super.didSuspend();
        // Only suspends the page objects; the environment is restored later in didResume.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume()
    {
        super.didResume();
        // Restores the environment captured in setDisplayUnit before the objects resume, so they
        // see it. This needs a non-null display unit.
        this.getDisplayUnit().setEnvironment(mLastEnvironment);
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches()
    {
        super.discardCaches();
        // Passes the discard on to the page view after the inherited caches are dropped.
        mSbmlView.discardCaches();
    }

    @Override
    public void updateStatus()
    {
        super.updateStatus();
        // Refreshes the page objects after the inherited status update; didAppear calls this as
        // well.
        mSbmlView.updateObjects();
    }

    @Override
    public String getContainingSubview()
    {
        // A live host answers for the containing subview, so a popup reports the place of whatever
        // presented it.
        return (mHostView != null && !mHostView.isDisappeared()) ?
                mHostView.getContainingSubview() : super.getContainingSubview();
    }

    @Override
    public StoreCatalogBaseView getContainingCatalogView()
    {
        // A live host that is itself a catalog view is returned directly; any other live host is
        // asked in turn. Without a live host the inherited answer is used.
        return (mHostView != null && !mHostView.isDisappeared()) ?
                (mHostView instanceof StoreCatalogBaseView) ? (StoreCatalogBaseView) mHostView : mHostView.getContainingCatalogView() : super.getContainingCatalogView();
    }

    @Override
    public StoreBaseView getTopmostContentView()
    {
        // Forwarding to a live host makes every call below that uses getTopmostContentView() reach
        // the host's content rather than this popup's.
        return (mHostView != null && !mHostView.isDisappeared()) ?
                mHostView.getTopmostContentView() : super.getTopmostContentView();
    }

    @Override
    public StoreBaseView getTopmostStoreView()
    {
        // attachSlaveViews and detachSlaveViews resolve owners through this, so a live host's
        // topmost store view decides where owner objects are found.
        return (mHostView != null && !mHostView.isDisappeared()) ?
                mHostView.getTopmostStoreView() : super.getTopmostStoreView();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        // Searches four places and the first non-null result wins: inherited lookup, the page, a
        // live host's topmost content view, then this popup's own topmost content via super. For
        // example, a form "login" that exists only in the host is found at the third step.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        if (formData == null && mHostView != null && !mHostView.isDisappeared())
            formData = mHostView.getTopmostContentView().getFormDataForIdentifier(identifier);
        if (formData == null)
            formData = super.getTopmostContentView().getFormDataForIdentifier(identifier);
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier)
    {
        // Every source that applies must pass; a missing or disappeared host is skipped rather
        // than counted as a failure. The && chain stops at the first false, so later sources are
        // not checked.
        return (super.validateFormDataForIdentifier(identifier)
                && mSbmlView.validateFormDataForIdentifier(identifier)
                && (mHostView == null || mHostView.isDisappeared() || mHostView.getTopmostContentView().validateFormDataForIdentifier(identifier))
                && super.getTopmostContentView().validateFormDataForIdentifier(identifier));
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        // Uses the same four-step order as getFormDataForIdentifier and stops at the first view
        // found.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        if (mHostView != null && !mHostView.isDisappeared() && objectView == null)
            objectView = mHostView.getTopmostContentView().getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = super.getTopmostContentView().getObjectViewForIdentifier(identifier);
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        // Unlike the single lookups, this collects matches from every source into the list
        // returned by super. The order is inherited, page, own topmost content, then a live host's
        // topmost content.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        objectViews.addAll(super.getTopmostContentView().getObjectViewsForGroup(group));
        if (mHostView != null && !mHostView.isDisappeared())
            objectViews.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        // Collects owner matches from every source in the same order as getObjectViewsForGroup.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        objectViews.addAll(super.getTopmostContentView().getObjectViewsForOwner(owner));
        if (mHostView != null && !mHostView.isDisappeared())
            objectViews.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(owner));
        return objectViews;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier)
    {
        StoreBaseView storeView = super.getStoreViewForIdentifier(identifier);
        if (storeView == null)
            storeView = getTopmostContentView().getStoreViewForIdentifier(identifier);
        if (storeView == null && mHostView != null && !mHostView.isDisappeared())
            storeView = mHostView.getTopmostContentView().getStoreViewForIdentifier(identifier);
        if (storeView == null)
            storeView = super.getTopmostContentView().getStoreViewForIdentifier(identifier);
        return storeView;
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        // Actions, including the delayed load, unload and touch actions, go to a live host.
        // Because the host is checked when the action fires, a host that disappears within the
        // delay makes the popup handle the action itself.
        if (mHostView != null && !mHostView.isDisappeared())
            mHostView.didFireAction(action, dispatcher, params);
        else super.didFireAction(action, dispatcher, params);
    }

    @Override
    public boolean handleBackPressed()
    {
        // The page gets the back press first; the inherited handler runs only if the page does not
        // consume it.
        return mSbmlView.handleBackPressed()
                ? true : super.handleBackPressed();
    }

    /**
     * For each page object that has a view and a non-empty owner identifier, finds the owner's
     * view through the topmost store view and attaches the object's view to it as a slave. Owners
     * that cannot be found are skipped.
     */
    protected void attachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView
                        .getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Uses the same owner lookup as attachSlaveViews. Each slave is detached from the view it was
     * attached to only if getTopmostStoreView still resolves the same way, which can change if the
     * host has since disappeared.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView
                        .getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    protected void performActionWhenLoaded()
    {
        // Reads "action-when-loaded" from the page's top section; with no top section or no such
        // property, nothing happens.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null)
                ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionName != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            // Entries under the nested "params" key are copied up as top-level properties, and
            // each value is cast to String. For example, params-when-loaded {params: {id: "42"}}
            // leaves the params with id = "42" as well as the nested map.
            HashMap<String, Object> actionParams = params.paramsForProperty("params");
            for (String param : actionParams.keySet()) {
                String value = (String) actionParams.get(param);
                params.setValueForProperty(param, value);
            }
            final String actionName2 = actionName;
            // The action is fired after a 10 ms delay, so it runs after didAppear returns. The
            // post action and post script just below run at once, before the action is dispatched.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run()
                {
                    StorePopupBaseView.this.didFireAction(actionName2, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded()
    {
        // Reads "script-when-loaded"; the optional "form-when-loaded" names a form that must
        // validate before the script is queued.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null)
                ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formId = (topSection != null)
                    ? topSection.valueForProperty("form-when-loaded") : null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                // The form data is read now, when the script is queued, not when it later runs
                // through addOperation.
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                final String script2 = script;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        StorePopupBaseView.this.performScript(script2, formData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    protected void performActionWhenUnloaded()
    {
        // Same steps as performActionWhenLoaded, but with the "action-when-unloaded" and
        // "params-when-unloaded" properties, and run from didDisappear after the objects are
        // deactivated.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null)
                ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionName != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> actionParams = params.paramsForProperty("params");
            for (String param : actionParams.keySet()) {
                String value = (String) actionParams.get(param);
                params.setValueForProperty(param, value);
            }
            final String actionName2 = actionName;
            // The delayed dispatch goes through didFireAction, so where it goes depends on whether
            // the host is live 10 ms after disappearing, not at this moment.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run()
                {
                    StorePopupBaseView.this.didFireAction(actionName2, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded()
    {
        // Same steps as performScriptWhenLoaded, but with "script-when-unloaded" and
        // "form-when-unloaded". The form is validated and read before the operation is queued.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null)
                ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formId = (topSection != null)
                    ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                final String script2 = script;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        StorePopupBaseView.this.performScript(script2, formData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    protected void performActionWhenTouched()
    {
        // Same steps as the load and unload actions, but with the "action-when-touched" and
        // "params-when-touched" properties; touchesEnded calls it on a single tap.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionName = (topSection != null)
                ? topSection.valueForProperty("action-when-touched") : null;
        if (actionName != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> actionParams = params.paramsForProperty("params");
            for (String param : actionParams.keySet()) {
                String value = (String) actionParams.get(param);
                params.setValueForProperty(param, value);
            }
            final String actionName2 = actionName;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run()
                {
                    StorePopupBaseView.this.didFireAction(actionName2, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched()
    {
        // Same steps as the load and unload scripts, with "script-when-touched" and
        // "form-when-touched"; it runs after performActionWhenTouched on the same tap.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null)
                ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formId = (topSection != null)
                    ? topSection.valueForProperty("form-when-touched") : null;
            if (formId == null || validateFormDataForIdentifier(formId)) {
                final HashMap<String, Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                final String script2 = script;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        StorePopupBaseView.this.performScript(script2, formData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    protected void becomeFirstResponderWhenLoaded()
    {
        // The "first-responder" identifier is resolved with the wide getObjectViewForIdentifier
        // search, so the focused view may belong to the host's content. Nothing happens if no view
        // is found.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String identifier = (topSection != null)
                ? topSection.valueForProperty("first-responder") : null;
        if (identifier != null) {
            PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    /**
     * A unit with its own SBML first tries "<identifier>_popup.sbml", for example
     * "summer_popup.sbml", and uses it if the loader finds it. Otherwise the name depends on the
     * unit's type.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;

        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_popup.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Types "banner", "showcase" and "collection" go through the typed lookup. Any other type
        // gets "catalog_default_popup.sbml" without checking that the file exists.
        if (displayUnit.getType().equals("banner")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            sbmlName = "catalog_default_popup.sbml";
        }
        return sbmlName;
    }

    /**
     * Tries names from most to least specific and returns the first one the loader finds. For type
     * "banner", category "fiction", template "wide" and name "hero" the order is
     * fiction_wide_popup.sbml, fiction_popup.sbml, category_fiction_wide_popup.sbml,
     * category_hero_popup.sbml, banner_hero_wide_popup.sbml, banner_hero_popup.sbml and
     * banner_default_wide_popup.sbml. If none is found, banner_default_popup.sbml is returned
     * unchecked.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String name = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // "alternate-name" in the unit's environment takes priority over the unit's owner as the
        // name used in file names.
        if (name == null) {
            name = displayUnit.getOwner();
        }
        // The template comes from the unit's data dictionary, not its environment, unlike the
        // subcatalog, category and name.
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        String sbmlName;

        if (category != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);
            // Bare category files such as "fiction_popup.sbml" are tried only when the category
            // unit cannot be found or has its own SBML. The "category_" names below are tried
            // either way.
            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    sbmlName = String.format("%s_%s_popup.sbml", category, template);
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                        return sbmlName;
                    }
                }
                sbmlName = String.format("%s_popup.sbml", category);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            if (template != null) {
                sbmlName = String.format("category_%s_%s_popup.sbml", category, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            // This candidate uses the name, not the category, after the "category_" prefix.
            sbmlName = String.format("category_%s_popup.sbml", name);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        if (template != null) {
            sbmlName = String.format("%s_%s_%s_popup.sbml", type, name, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // If "<type>_<name>_popup.sbml" exists it is returned. Otherwise the templated default is
        // tried, and then the plain type default is returned even if the loader cannot find it.
        sbmlName = String.format("%s_%s_popup.sbml", type, name);
        if (resourceLoader.getResourcePathWithName(sbmlName) == null) {
            if (template != null) {
                sbmlName = String.format("%s_default_%s_popup.sbml", type, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("%s_default_popup.sbml", type);
        }
        return sbmlName;
    }

    /**
     * Follows the same steps as getSbmlNameForDisplayUnit but with .js names. The two are resolved
     * separately, so the script can match at a different step than the page.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;

        // Own-SBML units try "<identifier>_popup.js" first, checked by the same hasOwnSbml flag as
        // the page.
        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_popup.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            // Any other type falls back to "catalog_default_popup.js" without an existence check.
            // loadScriptContext then falls back to the inherited context if no path is found.
            scriptName = "catalog_default_popup.js";
        }
        return scriptName;
    }

    /**
     * Same candidate order and the same category rule as getSbmlNameForDisplayUnitWithType, with
     * .js names. If nothing is found, "<type>_default_popup.js" is returned unchecked.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String category = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String name = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (name == null) {
            name = displayUnit.getOwner();
        }
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        String scriptName;

        if (category != null) {
            DisplayUnit categoryUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);
            if (categoryUnit == null || categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    scriptName = String.format("%s_%s_popup.js", category, template);
                    if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                        return scriptName;
                    }
                }
                scriptName = String.format("%s_popup.js", category);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            if (template != null) {
                scriptName = String.format("category_%s_%s_popup.js", category, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("category_%s_popup.js", name);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (template != null) {
            scriptName = String.format("%s_%s_%s_popup.js", type, name, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        scriptName = String.format("%s_%s_popup.js", type, name);
        if (resourceLoader.getResourcePathWithName(scriptName) == null) {
            if (template != null) {
                scriptName = String.format("%s_default_%s_popup.js", type, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("%s_default_popup.js", type);
        }
        return scriptName;
    }

    @Override
    public HashMap<String, String> getTemplateVariables()
    {
        // Host variables are added first and this view's own second, so on a shared key the
        // popup's value wins. For example, host {title: "A"} and own {title: "B"} give title =
        // "B".
        HashMap<String, String> variables = new HashMap<String, String>();
        if (mHostView != null && !mHostView.isDisappeared()) {
            variables.putAll(mHostView.getTemplateVariables());
        }
        variables.putAll(super.getTemplateVariables());
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment()
    {
        // Unlike the template variables, the environment is not merged: a live host's map replaces
        // this view's entirely.
        return (mHostView != null && !mHostView.isDisappeared()) ?
                mHostView.getEnvironment() : super.getEnvironment();
    }

    @Override
    public void touchesEnded(MotionEvent touch)
    {
        // Only a single tap triggers the touch action and script. super.touchesEnded runs for
        // every touch, after them.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    @Override
    public void release()
    {
        // The delegate is cleared before the page view is released, so the page view no longer
        // calls back into this popup once it is torn down.
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
