/*
 * A navigation-bar cell that draws its content from an SBML template loaded into a child
 * PapyrusSbmlView. The template and script names are chosen by display unit, then owner name, then
 * a default. Appear, disappear, suspend and resume are passed on to the child view's objects. On
 * appear the cell attaches slave views to their owners, reloads, updates and runs the top
 * section's "when-loaded" action and script; on disappear it reverses this with the
 * "when-unloaded" entries. Form, object-view and back-key lookups use both the base class and the
 * child view. Index and selection reach the template as NUMBER and STATE.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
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
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesNavibarViewCell extends PanesBaseView {
    /**
     * Zero-based position of the cell; templates see it one-based, so index 0 is exposed as NUMBER
     * "1".
     */
    private int mIndex;
    /**
     * Created in initSubviews and used by nearly every method here, so those methods assume
     * initSubviews has run; it is released in release().
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * When true, getEnvironment adds STATE=selected; it only changes through setSelected.
     */
    private boolean mSelected;

    //region Lifecycle

    public PanesNavibarViewCell(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // The cell draws no background of its own; what shows comes from the SBML view, which is
        // also transparent.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // Sized to the cell's bounds, and the flexible-size mask keeps it filling the cell when
        // the cell is resized.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The cell is the delegate so the child view's callbacks reach it; release() clears this
        // again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * Setting the index does not reload anything; NUMBER picks up the new value the next time
     * getEnvironment is called, as in setDisplayUnit.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The base class runs first so that any state it sets is in place before the template
        // name, environment and template variables are read.
        super.setDisplayUnit(displayUnit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    public boolean hasValidContents() {
        // A null page means no template content was loaded into the child view.
        return mSbmlView.getPage() != null;
    }

    //endregion

    //region Script Handling

    protected BKScriptContext loadScriptContext() {
        // Uses the same fallback chain as the template name; if the loader finds no path for the
        // chosen script name, the base class's script context is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        return scriptPath != null ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    //endregion

    //region View Appearance

    public void didAppear() {
        super.didAppear();
        // The child's objects are activated before slave views are attached and the when-loaded
        // action and script run, so those steps see live objects.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    public void didDisappear() {
        super.didDisappear();
        // Mirrors didAppear without the reload and status update; the unload action and script run
        // after slave views are detached and reloading is cancelled.
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didSuspend() {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    public void didResume() {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    //endregion

    //region Data Operations

    public void discardCaches() {
        super.discardCaches();
        // Caches are dropped in the base class first, then in the child view.
        mSbmlView.discardCaches();
    }

    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    public void setSelected(boolean selected) {
        // Only a real change does anything. Without a catalog the flag is just stored and takes
        // effect the next time the environment is built.
        if (mSelected != selected) {
            mSelected = selected;
            if (getCatalog() != null) {
                reloadData();
            }
        }
    }

    //endregion

    //region Form Handling

    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        // The child view is asked only when the base class has no form data for the identifier.
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass; the base check runs first, and a failure there skips the child
        // view's check.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        if (!mSbmlView.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return true;
    }

    //endregion

    //region Object Views

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // Appends to the list the base class returned, so the base class's views come first and
        // the child view's follow.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    //endregion

    //region Back Key Handling

    public boolean handleBackPressed() {
        // Unlike the lookups above, the child view gets the back key first and the base class only
        // sees it if the child does not handle it.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    //endregion

    //region Slave Views

    protected void attachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        // An object is attached only if it has a view and a non-empty owner. The owner is found by
        // identifier through the topmost store view, except that the owner "self" means this
        // cell's own owner. Owners that resolve to null are skipped.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        ownerView = getOwner();
                    }
                    if (ownerView != null) {
                        ownerView.attachSlaveView(objectView);
                    }
                }
            }
        }
    }

    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();
        // Owners are resolved exactly as in attachSlaveViews, so every pairing made on appear is
        // undone here.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null) {
                if (object.getOwner().length() > 0) {
                    PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                    if (object.getOwner().equals("self")) {
                        ownerView = getOwner();
                    }
                    if (ownerView != null) {
                        ownerView.detachSlaveView(objectView);
                    }
                }
            }
        }
    }

    //endregion

    //region Action Extensions

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // If there is no top section the action name is null, so the later topSection call is only
        // reached when the section exists.
        String actionWhenLoaded = topSection != null ? topSection.valueForProperty("action-when-loaded") : null;
        if (actionWhenLoaded != null) {
            // The params-when-loaded map is wrapped, and each entry of its nested "params" map is
            // copied to the top level as a string. For example {params: {id: "7"}} gives the
            // params id = "7". The values are cast to String, so they must be strings.
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenLoaded;
            // The action fires after a 10 ms delay, while the post action and post script below
            // run at once, so they run before the action itself.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenLoaded = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
        if (scriptWhenLoaded != null) {
            // An optional form named by form-when-loaded must validate before the script runs, and
            // its data is then passed to the script; if validation fails the script is skipped.
            String formName = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                performScript(scriptWhenLoaded, formData);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenUnloaded = topSection != null ? topSection.valueForProperty("action-when-unloaded") : null;
        if (actionWhenUnloaded != null) {
            // Same parameter building, delayed firing and post steps as performActionWhenLoaded,
            // using the unload keys.
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenUnloaded = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
        if (scriptWhenUnloaded != null) {
            // Same form gating as performScriptWhenLoaded, using form-when-unloaded.
            String formName = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                performScript(scriptWhenUnloaded, formData);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String actionWhenTouched = topSection != null ? topSection.valueForProperty("action-when-touched") : null;
        if (actionWhenTouched != null) {
            // Same flow as the loaded and unloaded actions, using the touch keys; touchesEnded
            // calls it on a single tap.
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }
            final String actionName = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String scriptWhenTouched = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
        if (scriptWhenTouched != null) {
            // Same form gating as the other scripts, using form-when-touched.
            String formName = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
            if (formName == null || validateFormDataForIdentifier(formName)) {
                HashMap<String, Object> formData = null;
                if (formName != null) {
                    formData = getFormDataForIdentifier(formName);
                }
                performScript(scriptWhenTouched, formData);
            }
        }
    }

    //endregion

    //region Template Handling

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name;
        // The owner's alternate name, when present, takes precedence over its name in the
        // per-owner file name.
        if (getOwner().getAlternateName() != null) {
            name = getOwner().getAlternateName();
        } else {
            name = getOwner().getName();
        }

        // The per-unit file is tried only when the unit reports its own SBML and the loader can
        // find the file; otherwise it falls through. For example, an owner named "books" with no
        // alternate name and no unit file gives "panes_books_navibar_cell.sbml" if that exists,
        // else the default.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_navibar_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        String sbmlName = String.format("panes_%s_navibar_cell.sbml", name);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return "panes_default_navibar_cell.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name;
        if (getOwner().getAlternateName() != null) {
            name = getOwner().getAlternateName();
        } else {
            name = getOwner().getName();
        }

        // The per-unit script is also gated on hasOwnSbml, so a unit without its own SBML never
        // gets a per-unit script, even if that file exists.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_navibar_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        String scriptName = String.format("panes_%s_navibar_cell.js", name);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        return "panes_default_navibar_cell.js";
    }

    public HashMap<String, String> getEnvironment() {
        // Extends the environment from the base class. STATE is added only when the cell is
        // selected; otherwise the key is left out.
        HashMap<String, String> environment = super.getEnvironment();
        environment.put("NUMBER", String.valueOf(mIndex + 1));
        if (mSelected) {
            environment.put("STATE", "selected");
        }
        return environment;
    }

    //endregion

    //region Event Handling

    public void touchesEnded(MotionEvent touch) {
        // On a single tap the touch action runs, then the touch script, and only then does the
        // base class handle the event.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    public void release() {
        super.release();
        // The delegate is cleared before the child view is released, so no callbacks reach the
        // cell during or after teardown.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    //endregion
}
