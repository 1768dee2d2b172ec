/*
 * Renders a toolbar pane from an SBML page that is picked for the current display unit and hosted
 * in a PapyrusSbmlView filling this view's bounds. Setting a display unit picks the page file, and
 * loadScriptContext picks a matching script. Each tries a unit-specific name, then a name built
 * from the owner, then a default. Lifecycle calls from the base class are forwarded to the SBML
 * view's objects. On appear and disappear, objects that name an owner are attached to or detached
 * from that owner view as slaves. The page's top section can declare actions and scripts to run on
 * load, unload and single tap, and form and object-view lookups consult the base class first and
 * then the SBML view.
 */
package net.jalsavo.storebase;

import android.content.Context;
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
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PanesToolbarView extends PanesBaseView {

    /**
     * Created in initSubviews and used by nearly every method here, so initSubviews must have run
     * before any of them is called.
     */
    private PapyrusSbmlView mSbmlView;
    /**
     * Supplied from outside through attachNavibarView and kept after being inserted into the SBML
     * view.
     */
    private BKTileView mNavibarView;

    public PanesToolbarView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PanesToolbarView(Context context) {
        super(context);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Color 0 is fully transparent ARGB, so whatever lies behind the toolbar shows through.
        setBackgroundColor(0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // The SBML view starts at this view's bounds, and flexible-size autoresizing keeps it
        // matching them when this view is resized.
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(0);
        // Routes SBML view callbacks to this pane; release clears it again.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The preferred size comes entirely from the loaded SBML content, so it is only meaningful
        // after setDisplayUnit has loaded a page.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);

        // Resolved with the three-step fallback in getSbmlNameForDisplayUnit, so some file name is
        // always requested even when no unit-specific or owner-specific page exists.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Valid only once the SBML view holds a page; it stays false if loading the chosen file
        // produced no page.
        return (mSbmlView.getPage() != null);
    }

    public void attachNavibarView(BKTileView navibarView) {
        mNavibarView = navibarView;
        // Index 0 is drawn first, so the navibar sits behind the SBML content already in the view.
        mSbmlView.addView(mNavibarView, 0);
    }

    /*
     * loadScriptContext
     */

    @Override
    protected BKScriptContext loadScriptContext() {
        // The script file name follows the same fallback as the SBML page, with .js in place of
        // .sbml.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        // The default name is returned without an existence check, so it may still resolve to no
        // path; in that case the base class's script context is used.
        if (scriptPath != null)
            return loadScriptContentsOfFile(scriptPath);
        else
            return super.loadScriptContext();
    }

    /*
     * performs
     */

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated and slave views attached before the reload, the status update and
        // the load action and script.
        mSbmlView.activateObjects();
        attachSlaveViews();

        // The scheduled reload is cancelled again in didDisappear if the pane goes away first.
        scheduleToReloadSubviews();
        updateStatus();

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Mirrors didAppear: deactivate, detach slaves, cancel the pending reload, then run the
        // unload action and script.
        mSbmlView.deactivateObjects();
        detachSlaveViews();

        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Suspend and resume only pause and restart the SBML objects; slave attachments stay in
        // place.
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

    /*
     * PapyrusSbmlView methods
     */

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The SBML view is asked only when the base class returns null, so a base-level form with
        // the same identifier hides one in the page.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null)
            formData = mSbmlView.getFormDataForIdentifier(identifier);

        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both levels must pass, and the SBML check is skipped once the base check fails.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;

        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // Same precedence as form data: a base-level view with the identifier hides one in the
        // SBML page.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null)
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);

        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The base list is extended in place with the SBML matches and returned, with base results
        // first and no duplicate removal.
        ArrayList<PapyrusObjectView> ownerViews = super.getObjectViewsForGroup(group);
        ownerViews.addAll(mSbmlView.getObjectViewsForGroup(group));

        return ownerViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> ownerViews = super.getObjectViewsForOwner(owner);
        ownerViews.addAll(mSbmlView.getObjectViewsForOwner(owner));

        return ownerViews;
    }

    /*
     * handleBackPressed
     */

    @Override
    public boolean handleBackPressed() {
        // The SBML content gets the first chance to consume back; the base class sees it only if
        // the SBML view declines.
        if (mSbmlView.handleBackPressed())
            return true;

        return super.handleBackPressed();
    }

    /*
     * attachSlaveViews
     * detachSlaveViews
     * performActionWhenLoaded
     * performScriptWhenLoaded
     */

    protected void attachSlaveViews() {
        // Owner identifiers are looked up from the topmost store view, so an object can be slaved
        // to a view outside this pane.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            // Objects with no view, or with an empty owner string, are skipped.
            if (objectView == null || object.getOwner().length() <= 0)
                continue;

            PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
            // The owner "self" maps to this pane's owner and replaces the topmost lookup result.
            // An owner such as "menu" uses whatever the topmost view finds for "menu", and is
            // skipped if nothing is found.
            if (object.getOwner().equals("self"))
                ownerView = getOwner();
            if (ownerView != null)
                ownerView.attachSlaveView(objectView);
        }
    }

    protected void detachSlaveViews() {
        StoreBaseView topmostView = getTopmostStoreView();

        // Uses the same owner resolution as attachSlaveViews, so while the page and owners are
        // unchanged it detaches the same pairs that were attached.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView == null || object.getOwner().length() <= 0)
                continue;

            PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
            if (object.getOwner().equals("self"))
                ownerView = getOwner();
            if (ownerView != null)
                ownerView.detachSlaveView(objectView);
        }
    }

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Without an action-when-loaded property nothing runs, including the post action and post
        // script.
        final String action = (topSection != null ? topSection.valueForProperty("action-when-loaded") : null);
        if (action == null)
            return;

        HashMap<String, Object> paramsWhenLoaded = (topSection != null ? topSection.paramsForProperty("params-when-loaded") : null);
        // Entries of the nested "params" map are copied up as top-level properties. For example,
        // {"params": {"id": "7"}} yields property id = "7". Each value is cast to String, so these
        // values must be strings.
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet())
            params.setValueForProperty(property, (String) extraParams.get(property));

        // The action is deferred through performBlockAfterDelay with delay 10, so the post action
        // and post script below are issued before the action fires.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null ? topSection.valueForProperty("script-when-loaded") : null);
        if (script == null)
            return;

        String formName = (topSection != null ? topSection.valueForProperty("form-when-loaded") : null);
        // When a form is named, the script runs only if that form validates, and the form's data
        // becomes the script's map; with no form the map is null.
        if (formName != null && !validateFormDataForIdentifier(formName))
            return;

        final HashMap<String, Object> map = (formName != null ? getFormDataForIdentifier(formName) : null);

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                performScript(script, map);
            }
        };
        // Queued through addOperation rather than run inside didAppear.
        addOperation(operation);
    }

    /*
     * performActionWhenUnloaded
     * performScriptWhenUnloaded
     */

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, reading the unloaded keys.
        final String action = (topSection != null ? topSection.valueForProperty("action-when-unloaded") : null);
        if (action == null)
            return;

        HashMap<String, Object> paramsWhenLoaded = (topSection != null ? topSection.paramsForProperty("params-when-unloaded") : null);
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet())
            params.setValueForProperty(property, (String) extraParams.get(property));

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null ? topSection.valueForProperty("script-when-unloaded") : null);
        if (script == null)
            return;

        String formName = (topSection != null ? topSection.valueForProperty("form-when-unloaded") : null);
        // Same form gate as the load script, using form-when-unloaded.
        if (formName != null && !validateFormDataForIdentifier(formName))
            return;

        final HashMap<String, Object> map = (formName != null ? getFormDataForIdentifier(formName) : null);

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                performScript(script, map);
            }
        };
        addOperation(operation);
    }

    /*
     * performActionWhenTouched
     * performScriptWhenTouched
     */

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as the load action, reading the touched keys; it runs on each single tap.
        final String action = (topSection != null ? topSection.valueForProperty("action-when-touched") : null);
        if (action == null)
            return;

        HashMap<String, Object> paramsWhenLoaded = (topSection != null ? topSection.paramsForProperty("params-when-touched") : null);
        final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet())
            params.setValueForProperty(property, (String) extraParams.get(property));

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                didFireAction(action, null, params);
            }
        });

        performPostActionForParams(params, null);
        performPostScriptForParams(params);
    }

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null ? topSection.valueForProperty("script-when-touched") : null);
        if (script == null)
            return;

        String formName = (topSection != null ? topSection.valueForProperty("form-when-touched") : null);
        // Same form gate, using form-when-touched, checked again on every tap.
        if (formName != null && !validateFormDataForIdentifier(formName))
            return;

        final HashMap<String, Object> map = (formName != null ? getFormDataForIdentifier(formName) : null);

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                performScript(script, map);
            }
        };
        addOperation(operation);
    }

    /*
     * SBML selection methods (protected)
     */

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name is used when set; otherwise its name is used.
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        String sbmlName;

        // With unit identifier "book12" and its own SBML, "book12_toolbar.sbml" is tried first. If
        // that is missing and the owner name is "shop", "panes_shop_toolbar.sbml" is tried.
        // Otherwise the default is returned without an existence check.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        sbmlName = String.format("panes_%s_toolbar.sbml", name);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        return "panes_default_toolbar.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        String scriptName;

        // Same order as getSbmlNameForDisplayUnit; with the example above it tries
        // "book12_toolbar.js", then "panes_shop_toolbar.js".
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("panes_%s_toolbar.js", name);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;

        return "panes_default_toolbar.js";
    }

    /*
     * touchesEnded
     */

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap runs the touch action and script; super.touchesEnded runs for every
        // touch end.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(touch);
    }

    /*
     * release
     */

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the SBML view is released, so callbacks from it during or
        // after release no longer reach this pane.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
