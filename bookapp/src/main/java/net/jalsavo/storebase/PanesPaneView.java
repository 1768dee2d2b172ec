/*
 * Hosts one PapyrusSbmlScrollView as the pane's content and loads into it an sbml page chosen by a
 * fallback from the display unit's identifier, to the owner's name, to a default file. The pane's
 * zero-based index is exposed to that page as the 1-based "NUMBER" variable. Lifecycle callbacks
 * forward to the scroll view's objects. On appear the pane links objects to their owner views and
 * runs the top section's "when-loaded" action and script; on disappear it undoes the links and
 * runs the "when-unloaded" hooks. Single-identifier lookups ask the base view first and fall back
 * to the scroll view, while group and owner lookups merge both results. Every method that touches
 * mSbmlView assumes initSubviews has already created it.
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

public class PanesPaneView extends PanesBaseView {

    // Attributes
    private int mIndex;

    // Variables
    private PapyrusSbmlScrollView mSbmlView;

    /**
     * All four constructors only pass through to the matching base view constructor.
     */
    public PanesPaneView(Context context) {
        super(context);
    }

    public PanesPaneView(Context context, Rect frame) {
        super(context, frame);
    }

    public PanesPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanesPaneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The scroll view is created at the pane's bounds as its only content view, and every
        // lifecycle, lookup and release call below reaches it through mSbmlView.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // Flexible width and height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // The pane becomes the scroll view's delegate; release() clears this link before releasing
        // the scroll view.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The preferred size is whatever the loaded sbml content needs, so it depends on which
        // page setDisplayUnit has loaded.
        return mSbmlView.getSizeThatFits();
    }

    /**
     * The index is zero-based; getTemplateVariables and getEnvironment publish it as NUMBER =
     * index + 1, so it must be set before setDisplayUnit for the loaded page to see the right
     * number.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    // ---------------------------------------- 

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        super.setDisplayUnit(displayUnit, storeCatalog);

        // Profiling started here is finished at the end of didAppear, so it spans loading through
        // first appearance.
        if (BaseKit.usesProfile()) {
            startProfile();
        }

        // The environment and template variables are built at this moment and handed to the load,
        // so they carry the current mIndex.
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    // ---------------------------------------- 

    @Override
    public boolean hasValidContents() {
        // A null page from the scroll view means nothing usable was loaded for this pane.
        return (mSbmlView.getPage() != null);
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The transient display unit, compared by reference, always needs background loading; any
        // other unit defers to the owner's answer.
        return (getDisplayUnit() == DisplayUnit.getTransient() ? true : getOwner().needsBackgroundLoading());
    }

    // ---------------------------------------- 

    @Override
    protected BKScriptContext loadScriptContext() {
        // The script name follows the same three-step fallback as the sbml name; if the resource
        // loader cannot resolve it to a path, the base class builds the script context instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        return (scriptPath != null ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext());
    }

    // ---------------------------------------- 

    @Override
    public String getScreenName() {
        // With a display unit, the screen name is the sbml file name that would be loaded, for
        // example "panes_shop_pane.sbml" for an owner named "shop"; without a unit the base name
        // is used.
        return (getDisplayUnit() != null ? getSbmlNameForDisplayUnit(getDisplayUnit()) : super.getScreenName());
    }

    // ---------------------------------------- 

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated first, then linked to their owner views, then refreshed, and only
        // after that are the loaded action and loaded script triggered.
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();

        if (BaseKit.usesProfile()) {
            finishProfile();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // Mirrors didAppear: objects are deactivated and unlinked, any pending subview reload is
        // cancelled, then the unloaded action and script run.
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // Suspend and resume reach only the sbml objects; owner links and hooks stay untouched.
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

    public void didAppearForOwner() {
        // The guide popup is shown only through this owner callback, not from didAppear.
        presentGuidePopup();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Base status is refreshed before the sbml objects are updated.
        mSbmlView.updateObjects();
    }

    // ---------------------------------------- 

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // A form found by the base view wins; the scroll view is asked only when the base returns
        // null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);

        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }

        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both validations must pass, and the scroll view is not asked at all once the base
        // validation fails.
        return (!super.validateFormDataForIdentifier(identifier) ? false : mSbmlView.validateFormDataForIdentifier(identifier));
    }

    // ---------------------------------------- 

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
        // The base list is extended in place with the scroll view's matches, so the base must
        // return a non-null, mutable list, and base entries come first.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));

        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));

        return objectViews;
    }

    // ---------------------------------------- 

    @Override
    public boolean handleBackPressed() {
        // The scroll view gets the first chance to consume the back press; the base handles it
        // only when the scroll view declines.
        return (mSbmlView.handleBackPressed() ? true : super.handleBackPressed());
    }

    // ---------------------------------------- 

    protected void attachSlaveViews() {
        // Owner identifiers are resolved from the topmost store view, so an sbml object can attach
        // to an object view outside this pane; the owner "self" overrides that lookup with this
        // pane's owner. Objects with no view or an empty owner string are skipped, and owners that
        // cannot be found are ignored.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && object.getOwner().length() > 0) {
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

    protected void detachSlaveViews() {
        // This uses the same owner resolution as attachSlaveViews, so each slave is detached from
        // the view it was attached to as long as the lookup still gives the same owner.
        StoreBaseView topmostView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && object.getOwner().length() > 0) {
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

    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Nothing happens unless the top section defines "action-when-loaded".
        final String actionName = (topSection != null ? topSection.valueForProperty("action-when-loaded") : null);

        if (actionName != null) {
            HashMap<String, Object> paramsWhenLoaded = (topSection != null ? topSection.paramsForProperty("params-when-loaded") : null);
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            // Entries nested under "params" are copied onto params as top-level String properties;
            // for example {"params": {"id": "7"}} also yields id = "7". This loop expects
            // paramsForProperty to return a map.
            HashMap<String, Object> extraParams = params.paramsForProperty("params");

            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            // The action is handed to performBlockAfterDelay, so the post action and post script
            // below are invoked before didFireAction runs.
            BaseKit.performBlockAfterDelay(10, new Runnable() {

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
        // The script runs only if the top section names one. If "form-when-loaded" names a form,
        // that form must validate, and its data, captured now, is passed to the script; without a
        // form the script gets null. The call is queued with addOperation rather than run inline.
        final String scriptToRun = (topSection != null ? topSection.valueForProperty("script-when-loaded") : null);

        if (scriptToRun != null) {
            String formIdentifier = (topSection != null ? topSection.valueForProperty("form-when-loaded") : null);

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formDataToUse = (formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(scriptToRun, formDataToUse);
                    }
                };

                addOperation(operation);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // These are the same steps as performActionWhenLoaded, keyed on "action-when-unloaded" and
        // "params-when-unloaded".
        final String actionName = (topSection != null ? topSection.valueForProperty("action-when-unloaded") : null);

        if (actionName != null) {
            HashMap<String, Object> paramsWhenUnloaded = (topSection != null ? topSection.paramsForProperty("params-when-unloaded") : null);
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");

            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {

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
        // This is the unloaded variant of performScriptWhenLoaded; form data is validated and
        // captured at disappearance.
        final String scriptToRun = (topSection != null ? topSection.valueForProperty("script-when-unloaded") : null);

        if (scriptToRun != null) {
            String formIdentifier = (topSection != null ? topSection.valueForProperty("form-when-unloaded") : null);

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formDataToUse = (formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(scriptToRun, formDataToUse);
                    }
                };

                addOperation(operation);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Runs from touchesEnded on a single tap, with the same steps keyed on the "when-touched"
        // properties.
        final String actionName = (topSection != null ? topSection.valueForProperty("action-when-touched") : null);

        if (actionName != null) {
            HashMap<String, Object> paramsWhenTouched = (topSection != null ? topSection.paramsForProperty("params-when-touched") : null);
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");

            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String)extraParams.get(property));
            }

            BaseKit.performBlockAfterDelay(10, new Runnable() {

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
        // This is the touched variant of performScriptWhenLoaded, keyed on "script-when-touched"
        // and "form-when-touched".
        final String scriptToRun = (topSection != null ? topSection.valueForProperty("script-when-touched") : null);

        if (scriptToRun != null) {
            String formIdentifier = (topSection != null ? topSection.valueForProperty("form-when-touched") : null);

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formDataToUse = (formIdentifier != null ? getFormDataForIdentifier(formIdentifier) : null);

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(scriptToRun, formDataToUse);
                    }
                };

                addOperation(operation);
            }
        }
    }

    protected void presentGuidePopup() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // The "guide-popup" value is handed to the delegate, which does the presenting; without a
        // value or a delegate nothing happens.
        String guideIdentifier = (topSection != null ? topSection.valueForProperty("guide-popup") : null);

        if (guideIdentifier != null && mDelegate != null) {
            mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, guideIdentifier);
        }
    }

    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // The owner's alternate name takes precedence over its plain name.
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        String sbmlName;

        // For example, a unit "sale" with its own sbml gives "sale_pane.sbml" if that resource
        // exists. Otherwise an owner named "shop" gives "panes_shop_pane.sbml" if that exists, and
        // the final default is returned without any existence check.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_pane.sbml", displayUnit.getIdentifier());

            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        sbmlName = String.format("panes_%s_pane.sbml", name);

        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return "panes_default_pane.sbml";
    }

    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName());
        String scriptName;

        // This is the same fallback as getSbmlNameForDisplayUnit with ".js" files; the unchecked
        // default is resolved later by loadScriptContext.
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_pane.js", displayUnit.getIdentifier());

            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        scriptName = String.format("panes_%s_pane.js", name);

        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        return "panes_default_pane.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        // The base map is modified in place and returned; an mIndex of 2 yields NUMBER "3".
        variables.put("NUMBER", String.valueOf(mIndex + 1));

        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // The environment carries the same 1-based number as the template variables.
        environment.put("NUMBER", String.format("%d", mIndex + 1));

        return environment;
    }

    // ---------------------------------------- 

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap triggers the touched action and script, and they run before the base
        // class handles the touch end.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(touch);
    }

    // ---------------------------------------- 

    @Override
    public void release() {
        // After the base release, the delegate is cleared so the scroll view cannot call back into
        // this pane, then the scroll view itself is released.
        super.release();

        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
