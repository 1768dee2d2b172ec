/*
 * Renders a store page's navigation bar from an SBML file chosen for the current display unit,
 * using a child PapyrusSbmlView that fills this view. setDisplayUnit picks the SBML name through a
 * chain of resource lookups and loads it with the merged environment, and loadScriptContext picks
 * a matching .js name by the same rules. Lifecycle calls are passed on to the SBML view's objects.
 * Appearing also attaches owned objects as slave views of their owner views found through the
 * topmost store view, and disappearing detaches them. The loaded page's top section can name
 * actions and scripts to run on load, on unload and on a single tap.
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

public class StorePageNavibarView extends StoreNavibarBaseView {

    /**
     * Child created in initSubviews. Almost every method here delegates to it, so it must exist
     * before setDisplayUnit, lifecycle calls or lookups run. release() clears its delegate and
     * releases it.
     */
    protected PapyrusSbmlView mSbmlView;

    public StorePageNavibarView(Context context) {
        super(context);
    }

    public StorePageNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageNavibarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageNavibarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A transparent background lets whatever lies under the navibar show through wherever the SBML
     * content draws nothing.
     */
    protected void initAttributes() {
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setPopupMode(true);
    }

    protected void initSubviews() {
        super.initSubviews();
        // Starts at this view's current bounds; the flexible autoresizing mask then keeps it sized
        // with this view. Setting this as delegate routes the SBML view's callbacks back here.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    public Size getSizeThatFits() {
        // The fitting size comes entirely from the loaded SBML content, so it is only meaningful
        // after setDisplayUnit has loaded a page.
        return mSbmlView.getSizeThatFits();
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The base class receives the unit even when it is null. A null unit then returns early,
        // so the SBML view keeps whatever it loaded before.
        super.setDisplayUnit(displayUnit, catalog);

        if (displayUnit == null)
            return;

        String sbmlName = this.getSbmlNameForDisplayUnit(displayUnit);
        // getEnvironment here merges the containing catalog view's environment with this view's
        // own, so the SBML sees both.
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }


    //
    // public methods
    //

    public boolean hasValidContents() {
        // False before any SBML has been loaded, and also when loading produced no page.
        return (mSbmlView.getPage() != null);
    }

    protected BKScriptContext loadScriptContext() {
        // The script name comes from the same fallback rules as the SBML name. Default names are
        // returned without an existence check, so the path lookup below decides whether the base
        // class's script context is used instead.
        String scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
        String scriptPath = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null)
            return this.loadScriptContentsOfFile(scriptPath);
        else
            return super.loadScriptContext();
    }

    public void setTouchResponder(BKTouchResponder touchResponder) {
        // The responder is handed straight to the SBML view and not kept here.
        mSbmlView.setTouchResponder(touchResponder);
    }


    //
    // actions
    //

    public void didAppear() {
        super.didAppear();
        // Objects are activated and slave views attached before the status update and the load
        // action and script. Those steps therefore see live objects that are already attached to
        // their owners.
        mSbmlView.activateObjects();
        this.attachSlaveViews();
        this.scheduleToReloadSubviews();
        this.updateStatus();

        // script
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }

    public void didDisappear() {
        super.didDisappear();
        // Mirrors didAppear in the same order. The unload script is only queued through
        // addOperation, so it may run after the view has already disappeared.
        mSbmlView.deactivateObjects();
        this.detachSlaveViews();
        this.cancelReloadingSubviews();
        this.performActionWhenUnloaded();
        this.performScriptWhenUnloaded();
    }

    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    public void updateStatus() {
        super.updateStatus();
        // Also called from didAppear, so the SBML objects are refreshed each time the view
        // appears.
        mSbmlView.updateObjects();
    }


    //
    // handling notifications
    //

    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The base class wins. The SBML view is asked only when the base class returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        return formData;
    }

    public boolean validateFormDataForIdentifier(String identifier) {
        // Both must pass. A base failure short-circuits, so the SBML view is not consulted.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // Unlike the single-identifier lookup, the SBML view is asked first. The base class is
        // asked only on null, not on an empty list.
        ArrayList<PapyrusObjectView> objectViews = mSbmlView.getObjectViewsForGroup(group);
        if (objectViews == null)
            objectViews = super.getObjectViewsForGroup(group);
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        // SBML views are appended to the list the base class returns, so that list must be
        // non-null and mutable. Base entries come first.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }


    //
    // handling events
    //

    public boolean handleBackPressed() {
        // The SBML content gets the first chance to consume back. The base class handles it only
        // when the SBML view returns false.
        if (mSbmlView.handleBackPressed())
            return true;
        else
            return super.handleBackPressed();
    }


    //
    // slave view
    //

    protected void attachSlaveViews() {
        // Owners are resolved through the topmost store view, so an owner may sit anywhere in that
        // hierarchy, not just in this navibar. Only objects with a view and a non-empty owner are
        // attached. getOwner() must be non-null because length() is called on it, and an owner
        // that cannot be found is skipped.
        StoreBaseView storeView = this.getTopmostStoreView();
        ArrayList<PapyrusObject> objects = mSbmlView.getObjects();
        for (PapyrusObject object : BKArrayList.safeArray(objects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null)
                    ownerView.attachSlaveView(objectView);
            }
        }
    }

    protected void detachSlaveViews() {
        // Owners are looked up again here rather than remembered from attachSlaveViews. A slave is
        // detached only if its owner identifier still resolves.
        StoreBaseView storeView = this.getTopmostStoreView();
        ArrayList<PapyrusObject> objects = mSbmlView.getObjects();
        for (PapyrusObject object : BKArrayList.safeArray(objects)) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null)
                    ownerView.detachSlaveView(objectView);
            }
        }
    }


    //
    // action, script
    //

    protected void performActionWhenLoaded() {
        // Reads "action-when-loaded" from the page's top section. It stays null when no page has
        // been loaded, so nothing fires.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenLoaded;
        if (topSection != null)
            actionWhenLoaded = topSection.valueForProperty("action-when-loaded");
        else
            actionWhenLoaded = null;

        if (actionWhenLoaded != null) {
            // topSection is non-null here, because the action can only be non-null when topSection
            // was.
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            // Each entry of the nested "params" map is copied up as a top-level property and cast
            // to String. For example, {"params": {"id": "7"}} adds property id = "7". The nested
            // map must be present, since keySet() is called on it.
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            // The action itself is deferred through performBlockAfterDelay, while the post action
            // and post script below start synchronously in this call.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    StorePageNavibarView.this.didFireAction(actionWhenLoaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenLoaded;
        if (topSection != null)
            scriptWhenLoaded = topSection.valueForProperty("script-when-loaded");
        else
            scriptWhenLoaded = null;

        // The load script runs only if the page names one. An optional "form-when-loaded" names a
        // form to validate and read first.
        if (scriptWhenLoaded != null) {
            String formIdentifier;
            if (topSection != null)
                formIdentifier = topSection.valueForProperty("form-when-loaded");
            else
                formIdentifier = null;

            // If a form is named and fails validation, the script is skipped entirely. No form
            // means the script always runs.
            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData;

                // Form data is captured now, before queuing, so the script sees the values as they
                // were when the page loaded.
                if (formIdentifier != null)
                    formData = this.getFormDataForIdentifier(formIdentifier);
                else
                    formData = null;

                Runnable operation = new Runnable() {
                    public void run() {
                        StorePageNavibarView.this.performScript(scriptWhenLoaded, formData);
                    }
                };
                // Queued with addOperation rather than run inline, so it executes after didAppear
                // returns.
                this.addOperation(operation);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        // Same steps as performActionWhenLoaded but with the "-when-unloaded" keys. It is called
        // from didDisappear.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenUnloaded;
        if (topSection != null)
            actionWhenUnloaded = topSection.valueForProperty("action-when-unloaded");
        else
            actionWhenUnloaded = null;

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    StorePageNavibarView.this.didFireAction(actionWhenUnloaded, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        // Same flow as performScriptWhenLoaded using "script-when-unloaded" and
        // "form-when-unloaded".
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenUnloaded;
        if (topSection != null)
            scriptWhenUnloaded = topSection.valueForProperty("script-when-unloaded");
        else
            scriptWhenUnloaded = null;

        if (scriptWhenUnloaded != null) {
            String formIdentifier;
            if (topSection != null)
                formIdentifier = topSection.valueForProperty("form-when-unloaded");
            else
                formIdentifier = null;

            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData;

                if (formIdentifier != null)
                    formData = this.getFormDataForIdentifier(formIdentifier);
                else
                    formData = null;

                Runnable operation = new Runnable() {
                    public void run() {
                        StorePageNavibarView.this.performScript(scriptWhenUnloaded, formData);
                    }
                };
                this.addOperation(operation);
            }
        }
    }

    protected void performActionWhenTouched() {
        // Called from touchesEnded on a single tap only. Otherwise it follows the loaded-action
        // steps with the "-when-touched" keys.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String actionWhenTouched;
        if (topSection != null)
            actionWhenTouched = topSection.valueForProperty("action-when-touched");
        else
            actionWhenTouched = null;

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    StorePageNavibarView.this.didFireAction(actionWhenTouched, null, params);
                }
            });

            this.performPostActionForParams(params, null);
            this.performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        // Same flow as the load script, using the "-when-touched" keys. It runs after the touch
        // action in touchesEnded.
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String scriptWhenTouched;
        if (topSection != null)
            scriptWhenTouched = topSection.valueForProperty("script-when-touched");
        else
            scriptWhenTouched = null;

        if (scriptWhenTouched != null) {
            String formIdentifier;
            if (topSection != null)
                formIdentifier = topSection.valueForProperty("form-when-touched");
            else
                formIdentifier = null;

            if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formData;

                if (formIdentifier != null)
                    formData = this.getFormDataForIdentifier(formIdentifier);
                else
                    formData = null;

                Runnable operation = new Runnable() {
                    public void run() {
                        StorePageNavibarView.this.performScript(scriptWhenTouched, formData);
                    }
                };
                this.addOperation(operation);
            }
        }
    }


    //
    // utility
    //

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String sbmlName;
        // Resolution order: first "<identifier>_page_navibar.sbml" if the unit has its own SBML
        // and the file exists. Then a lookup by type for banner, showcase and collection. Any
        // other type gets "catalog_default_page_navibar.sbml" without an existence check.
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        // (displayUnit.identifier)_page_navibar.sbml
        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_page_navibar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        // getType() must be non-null here, since equals is called on it.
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
            sbmlName = "catalog_default_page_navibar.sbml";
        }
        return sbmlName;
    }

    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        // All three values come from the unit's environment. Missing keys leave them null, which
        // selects the fallbacks below.
        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");

        String name;
        // An "alternate-name" entry replaces the owner in file names. If both are null, %s formats
        // as "null", e.g. "banner_null_page_navibar.sbml".
        if (alternateName != null)
            name = alternateName;
        else
            name = displayUnit.getOwner();

        if (categoryIdentifier != null) {
            DisplayUnit category;

            // A category that is unknown or has its own SBML is tried first by identifier. If the
            // category lookup fails, the raw identifier from the environment is used.
            category = this.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
            if (category == null || category.hasOwnSbml()) {
                // (category.identifier)_page_navibar.sbml
                sbmlName = String.format("%s_page_navibar.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }

            // Second category fallback, keyed by name rather than by category identifier:
            // "category_<name>_page_navibar.sbml".
            sbmlName = String.format("category_%s_page_navibar.sbml", name);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        // (type)_(name)_page_navibar.sbml
        sbmlName = String.format("%s_%s_page_navibar.sbml", type, name);
        // Example: type "banner", owner "home", with no category and no alternate name. This tries
        // "banner_home_page_navibar.sbml", and if that file is missing it returns
        // "banner_default_page_navibar.sbml" without checking that the default exists.
        if (resourceLoader.getResourcePathWithName(sbmlName) == null)
            sbmlName = String.format("%s_default_page_navibar.sbml", type);

        return sbmlName;
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        // Same resolution chain as getSbmlNameForDisplayUnit with .js names. A change to one chain
        // should be made in both so page and script stay paired.
        String scriptName;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        // (displayUnit.identifier)_page_navibar.js
        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_page_navibar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        // getType() must be non-null here too. An unknown type falls to
        // "catalog_default_page_navibar.js" unchecked.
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
            scriptName = "catalog_default_page_navibar.js";
        }
        return scriptName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnitWithType step for step, with the .js extension.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");
        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");

        String name;
        if (alternateName != null)
            name = alternateName;
        else
            name = displayUnit.getOwner();

        if (categoryIdentifier != null) {
            DisplayUnit category;

            category = this.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
            if (category == null || category.hasOwnSbml()) {
                // (category.identifier)_page_navibar.js
                scriptName = String.format("%s_page_navibar.js", (category != null) ? category.getIdentifier() : categoryIdentifier);
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }

            scriptName = String.format("category_%s_page_navibar.js", name);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        // (type)_(name)_page_navibar.js
        scriptName = String.format("%s_%s_page_navibar.js", type, name);
        // The "<type>_default_page_navibar.js" fallback is unchecked. loadScriptContext's path
        // lookup then decides whether the base script context is used instead.
        if (resourceLoader.getResourcePathWithName(scriptName) == null)
            scriptName = String.format("%s_default_page_navibar.js", type);

        return scriptName;
    }

    public HashMap<String, String> getEnvironment() {
        // Without a containing catalog view, only the base environment is returned.
        StoreCatalogBaseView catalogView = this.getContainingCatalogView();
        HashMap<String, String> environment;
        if (catalogView != null) {
            environment = catalogView.getEnvironment();
            // This view's entries overwrite catalog entries with the same key. putAll writes into
            // the map that the catalog view returned.
            environment.putAll(super.getEnvironment());
        }
        else {
            environment = super.getEnvironment();
        }
        return environment;
    }


    //
    // touches
    //

    public void touchesEnded(MotionEvent touch) {
        // Only a single tap fires the touch action and then the touch script. super.touchesEnded
        // runs for every touch either way.
        if (this.isSingleTapUp(touch)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }


    //
    // release
    //

    public void release() {
        super.release();
        // The delegate is cleared before the SBML view is released, so its callbacks no longer
        // reach this view during or after release.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
