/*
 * Shows a navigation bar whose layout and script come from an SBML file and a JavaScript file
 * picked by subview name and type. `setSubView` builds a synthetic display unit and resolves the
 * file names with a fixed fallback order. It then loads the layout into the embedded `mSbmlView`,
 * which `initSubviews` must already have created. Lifecycle calls (appear, disappear, suspend,
 * resume, update, release) are forwarded to that view. The view's objects are attached to owner
 * views found through the topmost store view. Actions and scripts declared in the layout's top
 * section run on load, unload and single tap.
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
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SubViewNavibarView extends StoreNavibarBaseView {
    /**
     * Subview name used for file lookup, the SUBVIEW variable and the catalog auxiliary lookup;
     * null skips every name built from it.
     */
    private String mSubView;
    /**
     * Optional variant; when non-null, names that include it are tried before those that don't.
     */
    private String mType;
    /**
     * Created in initSubviews; every other method here dereferences it, so initSubviews must have
     * run first.
     */
    protected PapyrusSbmlView mSbmlView;

    public SubViewNavibarView(Context context) {
        super(context);
    }

    public SubViewNavibarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SubViewNavibarView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public SubViewNavibarView(Context context, Rect frame) {
        super(context, frame);
    }

    protected void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();
        // Starts at this view's bounds and resizes flexibly with it; the delegate link back to
        // this view is cleared in release.
        mSbmlView = new PapyrusSbmlView(getContext(), this.getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * The size comes entirely from the loaded layout, so it is only meaningful after setSubView
     * has loaded a file.
     */
    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }

    public void setSubView(String subView, String type) {
        // Always uses the "MainApp" catalog, whatever catalog this view held before.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        // A synthetic unit with the fixed id "__SUBVIEW__", category "subview", the subview name
        // and an empty data map.
        DisplayUnit displayUnit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<String, Object>());
        setDisplayUnit(displayUnit, catalog);
        mSubView = subView;
        mType = type;
        // Must follow the two assignments above, because name resolution reads mSubView and mType
        // rather than the display unit.
        String sbmlFile = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlFile, getEnvironment(), getTemplateVariables());
    }

    /**
     * Resolves the script with the same fallback as the layout; only the final default name is
     * returned unchecked, so a null path means even that file is absent and the base script
     * context is used.
     */
    protected BKScriptContext loadScriptContext() {
        String scriptFile = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptFile);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }
        return super.loadScriptContext();
    }

    /**
     * Returns the inherited list itself, so callers' changes affect this view.
     */
    public ArrayList<PapyrusButton> getBackButtons() {
        return mBackButtons;
    }

    /**
     * Objects are activated before slave views are attached, then the load action and load script
     * run last so they see an active, attached layout.
     */
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Mirrors didAppear step for step, with unload hooks last.
     */
    public void didDisappear() {
        super.didDisappear();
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

    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    /**
     * setSubView reloads the layout between the two calls. The unload hooks therefore read the old
     * top section, and the load hooks read the freshly loaded one.
     */
    public void reloadData() {
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();
    }

    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    /**
     * Objects in the embedded layout take precedence; only unknown identifiers fall through to the
     * base lookup.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        PapyrusObject object = mSbmlView.getObjectForIdentifier(objectId);
        if (object != null) {
            return (PapyrusObjectView)object.getView();
        }
        return super.getObjectViewForIdentifier(objectId);
    }

    /**
     * Appends the layout's matches to the list returned by the base class; duplicates are not
     * removed.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(groupId);
        result.addAll(mSbmlView.getObjectViewsForGroup(groupId));
        return result;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(ownerId);
        result.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return result;
    }

    /**
     * The embedded layout gets first chance to consume the back press.
     */
    public boolean handleBackPressed() {
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * Because the owner lookup goes through the topmost store view, an owner can live anywhere in
     * that hierarchy, including this navibar through its own override. Objects without a view or
     * with an empty owner id are skipped, as are owners that cannot be found.
     */
    protected void attachSlaveViews() {
        final StoreBaseView topView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(ownerId);
                    if (ownerView != null) {
                        ownerView.attachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    /**
     * Undoes attachSlaveViews for the same objects, looking owners up the same way.
     */
    protected void detachSlaveViews() {
        final StoreBaseView topView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
            if (slaveView != null) {
                String ownerId = object.getOwner();
                if (ownerId.length() > 0) {
                    PapyrusObjectView ownerView = topView.getObjectViewForIdentifier(ownerId);
                    if (ownerView != null) {
                        ownerView.detachSlaveView(slaveView);
                    }
                }
            }
        }
    }

    /**
     * A non-null action implies a non-null top section, so the second null check always passes.
     */
    protected void performActionWhenLoaded() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String, Object> props = (topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(props);

            // '@params'
            props = params.paramsForProperty("params");
            // Values are cast to String, so a non-string value throws ClassCastException.
            for (String key : props.keySet()) {
                params.setValueForProperty(key, (String)props.get(key));
            }

            // The action is deferred by 10 units of BaseKit's delay, while the post-action and
            // post-script calls below are issued immediately, ahead of it.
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
     * When form-when-loaded names a form, the script runs only if that form validates. Otherwise
     * it is silently skipped.
     */
    protected void performScriptWhenLoaded() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            final String formId = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            boolean performable = true;
            if (formId != null) {
                if (!validateFormDataForIdentifier(formId)) {
                    performable = false;
                }
            }
            if (performable) {
                // The form data is captured now, at queuing time, so edits made before the queued
                // operation runs are not seen by the script.
                final HashMap<String,Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                addOperation(op);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, reading the "-when-unloaded" properties.
     */
    protected void performActionWhenUnloaded() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> props = (topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(props);

            // '@params'
            props = params.paramsForProperty("params");
            for (String key : props.keySet()) {
                params.setValueForProperty(key, (String)props.get(key));
            }

            // Deferred like the load action, so it fires after didDisappear has already detached
            // and deactivated the layout.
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
     * Same form check and queuing as the load script, reading "-when-unloaded" properties.
     */
    protected void performScriptWhenUnloaded() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            final String formId = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            boolean performable = true;
            if (formId != null) {
                if (!validateFormDataForIdentifier(formId)) {
                    performable = false;
                }
            }
            if (performable) {
                final HashMap<String,Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                addOperation(op);
            }
        }
    }

    /**
     * Same flow as performActionWhenLoaded, reading the "-when-touched" properties; called from
     * touchesEnded on a single tap.
     */
    protected void performActionWhenTouched() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> props = (topSection != null) ? topSection.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(props);

            // '@params'
            props = params.paramsForProperty("params");
            for (String key : props.keySet()) {
                params.setValueForProperty(key, (String)props.get(key));
            }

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
     * Same form check and queuing as the load script, reading "-when-touched" properties.
     */
    protected void performScriptWhenTouched() {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            final String formId = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            boolean performable = true;
            if (formId != null) {
                if (!validateFormDataForIdentifier(formId)) {
                    performable = false;
                }
            }
            if (performable) {
                final HashMap<String,Object> formData = (formId != null) ? getFormDataForIdentifier(formId) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, formData);
                    }
                };
                addOperation(op);
            }
        }
    }

    /**
     * Tries names from most to least specific and returns the first that the resource loader can
     * locate. For subView "home" and type "compact", the order is home_compact_navibar.sbml,
     * subview_compact_navibar.sbml, home_navibar.sbml, then subview_navibar.sbml. The last one is
     * returned without checking that it exists.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;

        // With a null type, only the subview-specific name and the default are tried.
        if (mType != null) {
            if (mSubView != null) {
                sbmlName = String.format("%s_%s_navibar.sbml", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("subview_%s_navibar.sbml", mType);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (mSubView != null) {
            sbmlName = String.format("%s_navibar.sbml", mSubView);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        return "subview_navibar.sbml";
    }

    /**
     * Same four-step order as the layout names, with the .js extension; for "home"/"compact" the
     * first candidate is home_compact_navibar.js.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;

        if (mType != null) {
            if (mSubView != null) {
                scriptName = String.format("%s_%s_navibar.js", mSubView, mType);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("subview_%s_navibar.js", mType);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        if (mSubView != null) {
            scriptName = String.format("%s_navibar.js", mSubView);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        return "subview_navibar.js";
    }

    /**
     * Auxiliary data is merged first and SUBVIEW is put last, so SUBVIEW overrides any auxiliary
     * key of the same name. Values are converted to strings by BKHashMap.toVariables.
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String,String> variables = super.getTemplateVariables();
        // Reads the catalog set by setSubView through setDisplayUnit, i.e. the "MainApp" catalog
        // after setSubView.
        StoreCatalog catalog = getCatalog();
        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(catalog, mSubView);
        if (auxiliary != null) {
            variables.putAll(BKHashMap.toVariables(auxiliary.getDataDict()));
        }
        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }
        return variables;
    }

    /**
     * A null environment from the base class is replaced by an empty map, so callers always get a
     * map to add to.
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<>();
        }
        if (mSubView != null) {
            environment.put("SUBVIEW", mSubView);
        }
        return environment;
    }

    /**
     * A null subview yields null without touching the catalog, so getTemplateVariables then adds
     * no auxiliary data.
     */
    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        if (subView != null) {
            return catalog.getDisplayUnitForSubView(subView);
        }
        return null;
    }

    /**
     * Only a single tap fires the touch action and script. The event is passed on to the base
     * class in every case.
     */
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    /**
     * The delegate is cleared before the layout view is released, so the released view no longer
     * refers back to this navibar.
     */
    public void release() {
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
