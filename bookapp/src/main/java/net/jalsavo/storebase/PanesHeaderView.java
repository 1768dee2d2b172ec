/*
 * Shows a header pane whose content is an SBML page, chosen for the current display unit and drawn
 * in a transparent child view that fills the pane. Most life-cycle, cache, status, lookup and
 * back-press calls go to the base class and are also passed to that child. When the pane appears
 * it activates the page objects and attaches each object that names an owner to that owner's view,
 * then runs the page's "when-loaded" action and script. When it disappears it runs the
 * "when-unloaded" pair and undoes those steps, and a single tap runs the "when-touched" pair. The
 * page and script names are found with the same fallback: unit-specific, then owner-type, then
 * default.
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
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesHeaderView extends PanesBaseView {

    /**
     * Created in initSubviews; the other methods here use it without a null check, so they rely on
     * initSubviews having run first.
     */
    private PapyrusSbmlView mSbmlView;

    // Constructors

    public PanesHeaderView(Context context) {
        super(context);
    }

    public PanesHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // View Life-cycle

    @Override
    protected void initAttributes() {
        super.initAttributes();

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds, and the flexible-size mask keeps it filling the header
        // after a resize; setting this view as delegate lets the page call back into it.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size comes only from the page, so the header grows or shrinks with its
        // loaded content.
        return mSbmlView.getSizeThatFits();
    }

    // Getting Contents

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // The name is derived from the unit passed in, not from the one the base class holds, so
        // it always matches the unit being set.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only once loading has produced a page; a missing or unreadable
        // file leaves getPage() null.
        return (mSbmlView.getPage() != null);
    }

    // ScriptContext (Override)

    @Override
    protected BKScriptContext loadScriptContext() {
        // Uses the same fallback as the SBML name, but the default script name is returned without
        // an existence check, so the path may still be null; in that case the base class supplies
        // the context.
        String scriptName = getScriptNameForDisplayUnit(this.getDisplayUnit());
        String scriptPath = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }

        return super.loadScriptContext();
    }

    // Appearing

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before slave views are attached and before the loaded action and
        // script run, and status is refreshed before either of those is started.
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

        // Runs the unload action and script while contents are still live, then undoes
        // didAppear: deactivate, detach slaves, then cancel any scheduled reload.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();

        // Deactivation and detaching mirror the activation and attaching steps in didAppear.
        mSbmlView.deactivateObjects();
        detachSlaveViews();

        cancelReloadingSubviews();
    }

    // Suspension

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Suspend and resume only pass through to the page objects; nothing is loaded or released
        // here.
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();

        mSbmlView.resumeObjects();
    }

    // Caches (Override)

    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
    }

    // Updating

    @Override
    public void updateStatus() {
        super.updateStatus();

        mSbmlView.updateObjects();
    }

    // Accessing PapyrusObject

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The base class is asked first; the page is searched only when the base returns null, so
        // an identifier known to both resolves to the base's form data.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(identifier);

        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both validations must pass; if the base fails, the page is never asked.
        boolean validation = super.validateFormDataForIdentifier(identifier);
        if (validation == false)
            return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    // Accessing PapyrusObjectView

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // As with form data, the base class wins and the page is a fallback.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // The page's views are appended to the list the base returns, so the base's views come
        // first in the result.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    // Back Button

    @Override
    public boolean handleBackPressed() {
        // The page gets the first chance at the back press; the base class sees it only when the
        // page reports it did not handle it.
        return mSbmlView.handleBackPressed() ? true : super.handleBackPressed();
    }

    // Slave Views

    protected void attachSlaveViews() {
        // The owner lookup searches from the topmost store view, so an owner can be any identified
        // object in that hierarchy, not just one in this pane.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            // Only objects that have a view and a non-empty owner string are attached; an owner
            // that cannot be resolved is skipped without error.
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // The owner "self" stands for this pane's own owner; the identifier lookup above
                // still runs but its result is replaced.
                if (object.getOwner().equals("self"))
                    ownerView = this.getOwner();
                if (ownerView != null)
                    ownerView.attachSlaveView(objectView);
            }
        }
    }

    protected void detachSlaveViews() {
        // Resolves owners exactly as attachSlaveViews does, so it detaches the same views it
        // attached, as long as the owners still resolve.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self"))
                    ownerView = this.getOwner();
                if (ownerView != null)
                    ownerView.detachSlaveView(objectView);
            }
        }
    }

    // Action & Script

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            // Entries nested under "params" are copied up as top-level values. For example,
            // {params: {id: "42"}} gives params an id of "42". Each nested value is cast to
            // String, so a non-string value throws.
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            // A final copy is needed so the anonymous Runnable can capture the action.
            final String action_ = action;
            // The action fires after a short delay, while the post action and post script below
            // run at once; so they run before the action fires.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    PanesHeaderView.this.didFireAction(action_, null, params);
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
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            // The script runs only when no form is named or the named form validates; a failed
            // validation drops the script silently.
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script_ = script;
                // Form data is read now, when the operation is queued, not when it runs, so later
                // edits to the form do not reach the script.
                final HashMap<String, Object> formData_ = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    public void run() {
                        PanesHeaderView.this.performScript(script_, formData_);
                    }
                };

                // Queued with addOperation instead of running inline, so the script runs after
                // didAppear finishes its own steps.
                this.addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, but reads the "action-when-unloaded" and
     * "params-when-unloaded" properties; its action fires after a delay, once the pane has
     * disappeared.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            final String action_ = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    PanesHeaderView.this.didFireAction(action_, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same as performScriptWhenLoaded for the "when-unloaded" properties; the form data is read
     * before didDisappear deactivates the page objects.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script_ = script;
                final HashMap<String, Object> formData_ = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    public void run() {
                        PanesHeaderView.this.performScript(script_, formData_);
                    }
                };

                this.addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, reading the "when-touched" properties; called on each
     * single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");

            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }

            final String action_ = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    PanesHeaderView.this.didFireAction(action_, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same as performScriptWhenLoaded for the "when-touched" properties.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final String script_ = script;
                final HashMap<String, Object> formData_ = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    public void run() {
                        PanesHeaderView.this.performScript(script_, formData_);
                    }
                };

                this.addOperation(operation);
            }
        }
    }

    // Utilities

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String typeName;
        // The owner's alternate name takes precedence over its name when building the
        // type-specific file name.
        if (this.getOwner().getAlternateName() != null)
            typeName = this.getOwner().getAlternateName();
        else
            typeName = this.getOwner().getName();

        // Fallback order: with unit id "u7" and an own SBML, "u7_header.sbml" is used if it
        // exists; otherwise, for owner type "book", "panes_book_header.sbml" if it exists;
        // otherwise the default, which is returned without checking that it exists.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_header.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        sbmlName = String.format("panes_%s_header.sbml", typeName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        sbmlName = "panes_default_header.sbml";

        return sbmlName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with a ".js" suffix, so a unit with its own SBML also
     * looks for its own script first.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();

        String typeName;
        if (this.getOwner().getAlternateName() != null)
            typeName = this.getOwner().getAlternateName();
        else
            typeName = this.getOwner().getName();

        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_header.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("panes_%s_header.js", typeName);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;

        scriptName = "panes_default_header.js";

        return scriptName;
    }

    // Touching

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap fires the touched action and script, and they run before the base
        // class handles the event.
        if (this.isSingleTapUp(touch)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    // Release

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the page is released, so the page cannot call back into
        // this view during or after its release.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
