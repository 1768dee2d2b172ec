/*
 * A showcase view that fills its bounds with one SBML scroll view and delegates most of its work
 * to it. The page file and the companion script are each chosen by a fallback chain of resource
 * lookups over the display unit, the owner's category and the showcase name. Lifecycle callbacks
 * run the superclass first and then the matching SBML view call, while lookups by identifier,
 * group or owner ask the superclass first and then fall back to, or add, the SBML view's results.
 * Appearing attaches owned objects to their owner views and runs the top section's "when-loaded"
 * action and script; disappearing detaches them and runs the "when-unloaded" pair; a single tap
 * runs the "when-touched" pair.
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
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseSearchIntroView extends ShowcaseBaseView {

    /**
     * The one child view that renders the SBML page. Every delegated call goes through it. It is
     * created in initSubviews, so it is null until that runs, and it is released in release.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseSearchIntroView(Context context) {
        super(context);
    }

    public ShowcaseSearchIntroView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseSearchIntroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();
        // Starts at the current bounds, and the flexible-size mask makes it follow later bound
        // changes, so it always covers this view.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // flexible width | flexible height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // This view acts as the delegate. release clears this link again before it releases the
        // SBML view.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size comes wholly from the SBML content, so the showcase sizes to its page
        // rather than to its own frame.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // Super runs first so the display unit is stored before the page loads. loadScriptContext
        // later reads the same unit back through getDisplayUnit.
        super.setDisplayUnit(displayUnit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        return mSbmlView.getPage() != null;
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // The script chain can end on showcase_default_search_intro.js without checking that it
        // exists. When no path is found for the chosen name, the superclass script context is used
        // instead.
        return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    @Override
    public void didAppear() {
        super.didAppear();
        // Objects are activated and attached to their owners before the load action and script
        // run, so those see the page fully wired. updateStatus here is this class's override, so
        // it also refreshes the SBML objects.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();
        // Undoes didAppear: objects are deactivated and detached, pending reloads are cancelled,
        // and then the "when-unloaded" action and script run.
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();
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
        mSbmlView.updateObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        // Form data from the superclass wins. The SBML view is asked only when the superclass
        // returns null for the identifier.
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both layers must accept the form. The SBML view's validation runs only when the
        // superclass has already passed it.
        return !super.validateFormDataForIdentifier(identifier) ? false : mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // The list returned by super is extended in place, so superclass matches come before SBML
        // matches.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    @Override
    public boolean handleBackPressed() {
        // The SBML view gets the first chance to consume the back press. The superclass is asked
        // only when the SBML view declines it.
        return mSbmlView.handleBackPressed() ? true : super.handleBackPressed();
    }

    /**
     * For every SBML object that has a view and a non-empty owner name, this finds the owner view
     * and registers the object's view as its slave. Objects whose owner cannot be resolved are
     * skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                // The owner is looked up from the topmost store view, so an owner may live
                // anywhere in the store hierarchy, not just on this page.
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // The reserved owner name "self" replaces the lookup result with this showcase's
                // own owner.
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Mirrors attachSlaveViews, resolving owners the same way, including "self", and detaching
     * each view it finds.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Runs only when the top section declares action-when-loaded. Its params come from
     * params-when-loaded.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = (topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            // Entries of the nested "params" map are copied up to top-level properties. Each value
            // is cast to String, so a value of any other type throws ClassCastException.
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenLoaded;
            // The action fires after a delay of 10, while the post action and post script below
            // are started at once. Those calls therefore begin before didFireAction runs.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * With no form-when-loaded, the script is queued with null form data. With a form, it is
     * queued only if that form validates, and it carries the data read at this moment rather than
     * when the operation runs.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script = scriptWhenLoaded;
                final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, but keyed on action-when-unloaded and
     * params-when-unloaded.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = (topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same form gating as performScriptWhenLoaded, keyed on script-when-unloaded and
     * form-when-unloaded.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script = scriptWhenUnloaded;
                final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Same steps as the load action, keyed on action-when-touched and params-when-touched. It is
     * called from touchesEnded.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = (topSection != null) ? topSection.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same form gating as the other script runners, keyed on script-when-touched and
     * form-when-touched.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script = scriptWhenTouched;
                final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                addOperation(new Runnable() {
                    public void run() {
                        performScript(script, formData);
                    }
                });
            }
        }
    }

    /**
     * Step 1 and step 2-a are tried only when the unit's hasOwnSbml flag is set. If every checked
     * name is missing, the default name is returned without any existence check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {

        /*
         * Lookup SBML in the order of following:
         * 1. ${DisplayUnit.identifier}_search_intro.sbml
         * 2. (only when the owner has a category)
         * 2-a. ${Category.identifier}_search_intro.sbml
         * 2-b. category_${ShowcaseName}_search_intro.sbml
         * 3. showcase_${ShowcaseName}_search_intro.sbml
         * 4. showcase_default_search_intro.sbml
         */
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        // The owner's alternate name, when set, is preferred over its plain name in every
        // name-built candidate.
        String showcaseName = this.getOwner().getAlternateName()!=null? this.getOwner().getAlternateName(): this.getOwner().getName();
        String sbmlName = null;

        DisplayUnit category = this.getOwner().getCategory();
        // The do/while(false) block is a breakable block: each break keeps the first candidate
        // that has a resource path. Example: unit "u1" with its own SBML and an owner "books" with
        // no category tries u1_search_intro.sbml, then showcase_books_search_intro.sbml, and
        // otherwise ends on showcase_default_search_intro.sbml.
        do {
            if (displayUnit != null && displayUnit.hasOwnSbml()) {
                sbmlName = String.format("%s_search_intro.sbml", displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    break;
            }
            if (category != null) {
                if (category.hasOwnSbml()) {
                    sbmlName = String.format("%s_search_intro.sbml", category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                        break;
                }
                sbmlName = String.format("category_%s_search_intro.sbml", showcaseName);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    break;
            }
            sbmlName = String.format("showcase_%s_search_intro.sbml", showcaseName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                break;

            sbmlName = "showcase_default_search_intro.sbml";
        } while (false);

        return sbmlName;
    }

    /**
     * Uses the same chain with a .js suffix. It is gated by the same hasOwnSbml flags, so a unit
     * without its own SBML never gets an identifier-named script.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {

        /*
         * Lookup script in the order of following:
         * 1. ${DisplayUnit.identifier}_search_intro.js
         * 2. (only when the owner has a category)
         * 2-a. ${Category.identifier}_search_intro.js
         * 2-b. category_${ShowcaseName}_search_intro.js
         * 3. showcase_${ShowcaseName}_search_intro.js
         * 4. showcase_default_search_intro.js
         */
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
    
        String showcaseName = this.getOwner().getAlternateName()!=null? this.getOwner().getAlternateName(): this.getOwner().getName();
        String scriptName = null;
    
        DisplayUnit category = this.getOwner().getCategory();
        do {
            if (displayUnit != null && displayUnit.hasOwnSbml()) {
                scriptName = String.format("%s_search_intro.js", displayUnit.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    break;
            }
            if (category != null) {
                if (category.hasOwnSbml()) {
                    scriptName = String.format("%s_search_intro.js", category.getIdentifier());
                    if (resourceLoader.getResourcePathWithName(scriptName) != null)
                        break;
                }
                scriptName = String.format("category_%s_search_intro.js", showcaseName);
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    break;
            }
            scriptName = String.format("showcase_%s_search_intro.js", showcaseName);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                break;
    
            scriptName = "showcase_default_search_intro.js";
        } while (false);
    
        return scriptName;
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap runs the touch action and script. super.touchesEnded still runs for
        // every touch.
        if (this.isSingleTapUp(touch)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    @Override
    public void release() {
        super.release();
        // The delegate is cleared first so the released SBML view keeps no callback path back to
        // this view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
