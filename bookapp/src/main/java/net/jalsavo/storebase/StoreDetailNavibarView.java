/*
 * Fills the bar with a single PapyrusSbmlView and treats the base class as the first source for
 * most lookups. setDisplayUnit loads an SBML file whose name comes from a chain of
 * resource-existence checks, and loadScriptContext resolves a matching .js name in the same order.
 * Appear, disappear, suspend, resume, cache and status calls go to the base class first and then
 * to the SBML view. Form data, object views and back presses are handled by one side first, with
 * the other as fallback or addition. The page's top section can declare actions and scripts for
 * load, unload and single tap: actions are delayed through BaseKit, scripts are queued with
 * addOperation.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Navigation bar for a store detail screen. Its visible contents come from an SBML file, and an
 * optional script, chosen by the current display unit's identifier, type, category and owner.
 */
public class StoreDetailNavibarView extends StoreNavibarBaseView {

    /**
     * Assigned only in initSubviews and read everywhere below without a null check, so the base
     * class must run initSubviews before any lifecycle, lookup, touch or release call reaches this
     * view.
     */
    protected PapyrusSbmlView mSbmlView;
    //============================================================
    // Constructor
    //============================================================

    public StoreDetailNavibarView(Context context) {
        // Each of the four constructors only forwards to the matching base constructor; nothing
        // else is set up in them.
        super(context);
    }

    public StoreDetailNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreDetailNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //============================================================
    // Initializing
    //============================================================

    @Override
    protected void initAttributes() {
        // Base defaults are applied first, so the transparent background and popup mode set after
        // it take precedence over whatever the base class chose.
        super.initAttributes();

        // The bar has no background of its own, so whatever the SBML page draws, or whatever lies
        // behind it, shows through.
        setBackgroundColor(Color.TRANSPARENT);
        setPopupMode(true);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The SBML view starts at this view's bounds and is the only subview added here. Most
        // lifecycle, lookup and event calls below are forwarded to it.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // This delegate link is cleared in release before the SBML view is released.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The bar's preferred size is whatever the loaded SBML page reports, not a value computed
        // from this view's frame or from other subviews.
        return mSbmlView.getSizeThatFits();
    }

    //============================================================
    // Setup
    //============================================================

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // A null display unit still reaches super but loads nothing, so the SBML view keeps its
        // previous page.
        super.setDisplayUnit(displayUnit, catalog);

        if (displayUnit != null) {
            // The file name comes from the fallback chain in getSbmlNameForDisplayUnit. The
            // environment passed along is the merged map from getEnvironment, where this view's
            // entries override the containing catalog view's.
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
    }

    @Override
    public boolean hasValidContents() {
        // False until a non-null display unit has been set and its file produced a page. With a
        // null display unit, nothing is loaded and the result depends on whatever page was already
        // there.
        return (mSbmlView.getPage() != null);
    }

    //============================================================
    // Scripting
    //============================================================

    @Override
    protected BKScriptContext loadScriptContext() {
        // getDisplayUnit is used without a null check, so a display unit must already be set when
        // the script context is loaded.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // Example: type "showcase", owner "home", no category, and neither
        // "showcase_home_detail_navibar.js" nor the default file present. The resolver still
        // returns "showcase_default_detail_navibar.js", its path is null, and the base class's
        // script context is used.
        return (scriptPath != null) ? this.loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    //============================================================
    // Appearing and disappearing
    //============================================================

    @Override
    public void setTouchResponder(BKTouchResponder touchResponder) {
        // Only the SBML view receives the responder. super.setTouchResponder is not called here.
        mSbmlView.setTouchResponder(touchResponder);
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before owners get their slave views. The loaded action and script
        // are started last, after activation, slave attachment, the reload scheduling and the
        // status update.
        mSbmlView.activateObjects();
        attachSlaveViews();

        this.scheduleToReloadSubviews();
        this.updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Mirrors didAppear in the same order. The unloaded action is delayed by 10 through
        // BaseKit, so it fires after this method has returned, when the page objects are already
        // deactivated and detached.
        mSbmlView.deactivateObjects();
        detachSlaveViews();

        this.cancelReloadingSubviews();
        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
        // Suspend and resume reach the SBML objects only after the base class has handled them.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // didAppear also calls updateStatus, so appearing refreshes the SBML objects through this
        // path.
        mSbmlView.updateObjects();
    }

    //============================================================
    // Data action
    //============================================================

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData;

        // The base class wins. The SBML view is asked only when the base returns null, and the
        // result is still null if neither side knows the identifier.
        formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }

        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both sides must pass. A base failure returns false at once, and the SBML view's
        // validation is not run.
        if (! super.validateFormDataForIdentifier(identifier)) {
            return false;
        }

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    //============================================================
    // Getting object view
    //============================================================

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;

        // Same precedence as form data: base first, SBML view only on null.
        objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }

        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews;

        objectViews = super.getObjectViewsForGroup(group);
        // The base list comes first, followed by the SBML view's matches. They are appended into
        // the list returned by super, so that list must be mutable or addAll throws.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews;

        objectViews = super.getObjectViewsForOwner(owner);
        // Same merge as for groups: base results first, then the SBML view's, in the base's list.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));

        return objectViews;
    }

    //============================================================
    // Event handling
    //============================================================

    @Override
    public boolean handleBackPressed() {
        // The SBML page gets the first chance. The base class handles the back press only when the
        // page does not consume it.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }

        return super.handleBackPressed();
    }

    //============================================================
    // Accessing slave views
    //============================================================

    protected void attachSlaveViews() {
        StoreBaseView topmostView = this.getTopmostStoreView();

        // Owners are matched by identifier through the topmost store view, so an object in this
        // bar can attach to an object view elsewhere in that tree. Objects with no view, an empty
        // owner string or an owner that is not found are skipped. getOwner must be non-null, and
        // each view must be a PapyrusObjectView or the cast throws.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Undoes attachSlaveViews, using the same owner lookup.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = this.getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                // The owner is looked up again rather than remembered from attachSlaveViews.
                // Detach goes to whatever view the identifier resolves to at the time of
                // disappearing.
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    //============================================================
    // Events
    //============================================================

    protected void performActionWhenLoaded() {
        // Runs "action-when-loaded" from the page's top section, if present. Entries nested under
        // "params" are copied up as top-level values; each must be a String or the cast throws.
        // The action itself fires after a delay of 10 through BaseKit, while the post action and
        // post script run right away, so they run before it.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;

        if (actionWhenLoaded != null) {
            // topSection is non-null here because actionWhenLoaded can only be non-null when
            // topSection is.
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            // Example: params-when-loaded {"id":"x","params":{"page":"2"}} also gains "page"="2"
            // at the top level. The loop has no null check, so paramsForProperty must return a map
            // even when there is no "params" entry.
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for ( String property : extraParams.keySet() ) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            // The action and params are captured in final locals so the delayed Runnable uses
            // these values, not a later reading of the top section.
            final String action = actionWhenLoaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs "script-when-loaded" as a queued operation. If "form-when-loaded" names a form, the
     * script runs only when that form validates. Its data is captured now, not when the operation
     * executes. With no form the script gets null form data.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;

        if (scriptWhenLoaded != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            // Example: with form-when-loaded "login" and a failing validation, nothing is queued
            // and no error is reported. Without a form entry, the script is queued with null form
            // data.
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                final String script = scriptWhenLoaded;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                // The script runs whenever the base class executes its queued operations, not
                // inside didAppear itself.
                this.addOperation(operation);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;

        if (actionWhenUnloaded != null) {
            // As in the loaded case, topSection is known to be non-null once the action property
            // was found.
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            // The same nested "params" flattening applies, with the same String-only and non-null
            // map requirements.
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for ( String property : extraParams.keySet() ) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            final String action = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using the "-when-unloaded" properties.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;

        if (scriptWhenUnloaded != null) {
            // Called from didDisappear after deactivateObjects and detachSlaveViews, so the form
            // is validated and its data captured from a page that has already been deactivated.
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                final String script = scriptWhenUnloaded;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                this.addOperation(operation);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, using the "-when-touched" properties. It is triggered
     * by a single tap in touchesEnded.
     */
    protected void performActionWhenTouched() {
        // Called from touchesEnded on each single tap. A page without "action-when-touched" makes
        // it a no-op.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            // Each tap builds fresh params from "params-when-touched", so values flattened on an
            // earlier tap do not carry over.
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for ( String property : extraParams.keySet() ) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            final String action = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(action, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same flow as performScriptWhenLoaded, using the "-when-touched" properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;

        if (scriptWhenTouched != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            // The form is validated and its data captured at tap time, so the queued script sees
            // the form as it was when the tap ended.
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData = (formIdentifier != null) ? this.getFormDataForIdentifier(formIdentifier) : null;

                final String script = scriptWhenTouched;
                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                this.addOperation(operation);
            }
        }
    }

    //============================================================
    // Resource names
    //============================================================

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        String sbmlName;

        // Example: a unit with identifier "spring" that has its own SBML uses
        // "spring_detail_navibar.sbml" only if that resource exists. Otherwise it falls through to
        // the type rules.
        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // getType must be non-null, and the match is exact and case-sensitive, so "Banner" or any
        // unknown type gets the catalog default.
        if (displayUnit.getType().equals("banner")) {
            sbmlName = this.getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }
        else if (displayUnit.getType().equals("showcase")) {
            sbmlName = this.getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        else if (displayUnit.getType().equals("collection")) {
            sbmlName = this.getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }
        else {
            // The catalog default name is returned without an existence check.
            sbmlName = "catalog_default_detail_navibar.sbml";
        }

        return sbmlName;
    }

    /**
     * Lookup order: the category's file, then "category_<name>", then the unit's own file, then
     * "<type>_<name>", then "<type>_default". Each candidate except the last is used only if the
     * resource exists. name is "alternate-name" from the environment, else the unit's owner.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // Example: owner "home" with environment "alternate-name"="sale" gives name "sale". Every
        // name-based candidate below then uses "sale" instead of "home".
        String name = (alternateName != null) ? alternateName : displayUnit.getOwner();

        String sbmlName;

        if (categoryIdentifier != null) {
            // The category is looked up in the subcatalog named by the environment. Its own file
            // is tried only when it has its own SBML or cannot be found.
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);

            // When the category cannot be resolved, the raw category identifier from the
            // environment is still tried as a file name.
            if (category == null || category.hasOwnSbml()) {
                sbmlName = String.format("%s_detail_navibar.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // This candidate uses name, not the category identifier. Example: name "home" gives
            // "category_home_detail_navibar.sbml". It is tried only when a category key exists in
            // the environment.
            sbmlName = String.format("category_%s_detail_navibar.sbml", name);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // A unit entering through getSbmlNameForDisplayUnit has already had this check, so for
        // those units it repeats a failed lookup and can only fail again.
        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // For example, type "banner" with owner "home" gives "banner_home_detail_navibar.sbml",
        // falling back to "banner_default_detail_navibar.sbml". If name is null, %s prints the
        // text "null".
        sbmlName = String.format("%s_%s_detail_navibar.sbml", type, name);
        if (resourceLoader.getResourcePathWithName(sbmlName) == null) {
            sbmlName = String.format("%s_default_detail_navibar.sbml", type);
        }

        return sbmlName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with .js names, so a layout and its script resolve in the
     * same order.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        String scriptName;

        // Same first step as the SBML resolver. The script is found separately, so a unit can end
        // up with its own .sbml but a type-level or default .js, or the reverse.
        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (displayUnit.getType().equals("banner")) {
            scriptName = this.getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }
        else if (displayUnit.getType().equals("showcase")) {
            scriptName = this.getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        else if (displayUnit.getType().equals("collection")) {
            scriptName = this.getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }
        else {
            // Returned without an existence check. If the file is missing, loadScriptContext sees
            // a null path and falls back to the base script context.
            scriptName = "catalog_default_detail_navibar.js";
        }

        return scriptName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnitWithType with .js names.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        String name = (alternateName != null) ? alternateName : displayUnit.getOwner();

        String scriptName;

        if (categoryIdentifier != null) {
            DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);

            if (category == null || category.hasOwnSbml()) {
                // When the category cannot be resolved, the raw environment identifier is used in
                // the file name, as in the SBML resolver.
                scriptName = String.format("%s_detail_navibar.js", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            scriptName = String.format("category_%s_detail_navibar.js", name);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // If neither the named nor the default script exists, the default name is still returned,
        // and the path check in loadScriptContext decides.
        scriptName = String.format("%s_%s_detail_navibar.js", type, name);
        if (resourceLoader.getResourcePathWithName(scriptName) == null) {
            scriptName = String.format("%s_default_detail_navibar.js", type);
        }

        return scriptName;
    }

    //============================================================
    // Environment
    //============================================================

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment;

        // Without a containing catalog view, only the base environment is used.
        StoreCatalogBaseView catalogView = this.getContainingCatalogView();
        if (catalogView != null) {
            environment = catalogView.getEnvironment();
            // Base values are put over the catalog's. Example: catalog "category"="a" and base
            // "category"="b" give "b". The map returned by the catalog view is the one filled and
            // returned.
            environment.putAll(super.getEnvironment());
        } else {
            environment = super.getEnvironment();
        }

        return environment;
    }

    //============================================================
    // Handling touches
    //============================================================

    @Override
    public void touchesEnded(MotionEvent touch) {
        // A single tap fires the touched action and script before the base class processes the
        // touch end.
        if (this.isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        // The base class handles every touch end, whether or not it was a single tap, and only
        // after the touched action and script have started.
        super.touchesEnded(touch);
    }

    //============================================================
    // Releasing resources
    //============================================================

    @Override
    public void release() {
        // The base class is released before the SBML view.
        super.release();

        // The delegate is cleared before release, so the SBML view no longer calls back into this
        // view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
