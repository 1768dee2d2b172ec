/*
 * Shows a showcase's empty-state page in a transparent SBML scroll view that fills this view. The
 * page and its script are chosen by name, falling back from the display unit, to the category, to
 * the owner's name, and then to a default. setDisplayUnit loads the page. didAppear activates the
 * page objects, attaches owned object views to their owners, and runs the top section's load
 * action and script. didDisappear reverses each of these steps and runs the unload action and
 * script. Form, object-view and back-press lookups try the superclass first and then the SBML
 * view. A single tap runs the top section's touch action and script.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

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

public class ShowcaseEmptyView extends ShowcaseBaseView {

    /**
     * The single child view holding the page. It is created in initSubviews, and every method
     * below assumes that has already happened.
     */
    private PapyrusSbmlScrollView mSbmlView;

    public ShowcaseEmptyView(Context context) {
        super(context);
    }

    public ShowcaseEmptyView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Keeps the background transparent so the parent's background shows through the empty
        // page.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Starts at the current bounds. The autoresizing mask then keeps its width and height
        // matched to this view.
        mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
        // 너비와 높이를 부모뷰에 맞춰 조절합니다.
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // Making this view the delegate lets load callbacks such as sbmlViewDidFinishLoading reach
        // ShowcaseBaseView, which sorts the showcase views after loading.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // Size comes entirely from the loaded page content.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog storeCatalog) {
        // The superclass is called first so that getEnvironment and getTemplateVariables already
        // include the new display unit's layers when the page loads.
        super.setDisplayUnit(displayUnit, storeCatalog);

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Contents count as valid only when the SBML view actually has a loaded page.
        return mSbmlView.getPage() != null;
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // Uses the same fallback chain as the page. If the chosen name does not resolve to a
        // resource path, the superclass script context is used instead.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return loadScriptContentsOfFile(scriptPath);
        }
        return super.loadScriptContext();
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before attachSlaveViews walks them. The load action and script run
        // last, after status is updated.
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

        // Undoes what didAppear did, then runs the unload action and script.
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

    // 메모리 캐시를 지웁니다.
    @Override
    public void discardCaches() {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        // Refreshes the page objects after the base status update.
        mSbmlView.updateObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String formId) {
        // A non-null result from the superclass wins; the SBML view is asked only when the
        // superclass returns null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(formId);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(formId);
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String formId) {
        // Both must pass. When the superclass rejects the form, the SBML view is never asked.
        if (!super.validateFormDataForIdentifier(formId)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(formId);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String objectId) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectId);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(objectId);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupId) {
        // Concatenates the two lists, with superclass entries first; duplicates are not removed.
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupId);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupId));
        return objectViews;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerId) {

        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerId);
        // Same concatenation as for groups: superclass views first, then page views.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerId));
        return objectViews;
    }

    @Override
    public boolean handleBackPressed() {
        // The page gets the back press first; the superclass sees it only if the page does not
        // consume it.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    protected void attachSlaveViews() {
        // Owner ids are resolved through the topmost store view, so an owner can be an object
        // anywhere in the store hierarchy, not just on this page.
        StoreBaseView storeViewForAction = getTopmostStoreView();

        // 소유자가 지정된 오브젝트 뷰를 소유자 뷰에 슬레이브 뷰로 붙입니다.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            // Objects with no view, or with an empty owner string, are skipped.
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeViewForAction.getObjectViewForIdentifier(object.getOwner());
                // "self" replaces whatever the lookup returned with this view's ShowcaseObjectView
                // owner.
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
        // Resolves owners exactly as attachSlaveViews does, so each slave is detached from the
        // same owner view it was attached to.
        StoreBaseView storeViewForAction = getTopmostStoreView();

        // 소유자가 지정된 오브젝트 뷰를 소유자 뷰에서 분리합니다.
        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = storeViewForAction.getObjectViewForIdentifier(object.getOwner());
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
        // Reads the action name from the top section's "action-when-loaded" property. Nothing
        // happens when there is no top section or no such property.
        String actionWhenLoaded = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            actionWhenLoaded = top.valueForProperty("action-when-loaded");
        }

        if (actionWhenLoaded != null) {
            HashMap<String, Object> paramsWhenLoaded = top.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            // Copies each entry of the nested "params" map up to a top-level property. For
            // example, {"params": {"id": "7"}} also makes valueForProperty("id") return "7".
            HashMap<String, Object> sectionParams = params.paramsForProperty("params");
            Set<String> sectionKeys = sectionParams.keySet();
            for (String key : sectionKeys) {
                params.setValueForProperty(key, (String) sectionParams.get(key));
            }

            final String actionName = actionWhenLoaded;
            // The action is dispatched about 10 ms later through didFireAction, so "owner" targets
            // still reach the owner. The post action and post script below are called right away,
            // without waiting for it.
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    protected void performScriptWhenLoaded() {
        // Runs the "script-when-loaded" script. If "form-when-loaded" names a form, the script
        // runs only when that form validates, and the form's data becomes the script's params;
        // without a form, the params are null.
        String scriptWhenLoaded = null;
        HashMap<String, Object> formData = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            scriptWhenLoaded = top.valueForProperty("script-when-loaded");
        }

        if (scriptWhenLoaded != null) {
            String formIdentifier = null;
            if (top != null) {
                formIdentifier = top.valueForProperty("form-when-loaded");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }
                final String scriptName = scriptWhenLoaded;
                final HashMap<String, Object> paramsValue = formData;
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptName, paramsValue);
                    }
                };
                // Queued through addOperation rather than run inline.
                addOperation(run);
            }
        }
    }

    /**
     * Same pattern as the load action, but reads the "-when-unloaded" keys; it is called from
     * didDisappear.
     */
    protected void performActionWhenUnloaded() {
        String actionWhenUnloaded = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            actionWhenUnloaded = top.valueForProperty("action-when-unloaded");
        }

        if (actionWhenUnloaded != null) {
            HashMap<String, Object> paramsWhenUnloaded = top.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            HashMap<String, Object> sectionParams = params.paramsForProperty("params");
            Set<String> sectionKeys = sectionParams.keySet();
            for (String key : sectionKeys) {
                params.setValueForProperty(key, (String) sectionParams.get(key));
            }

            final String actionName = actionWhenUnloaded;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same pattern as the load script, but reads "script-when-unloaded" and "form-when-unloaded".
     */
    protected void performScriptWhenUnloaded() {
        String scriptWhenUnloaded = null;
        HashMap<String, Object> formData = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            scriptWhenUnloaded = top.valueForProperty("script-when-unloaded");
        }

        if (scriptWhenUnloaded != null) {
            String formIdentifier = null;
            if (top != null) {
                formIdentifier = top.valueForProperty("form-when-unloaded");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }
                final String scriptName = scriptWhenUnloaded;
                final HashMap<String, Object> paramsValue = formData;
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptName, paramsValue);
                    }
                };
                addOperation(run);
            }
        }
    }

    /**
     * Same pattern as the load action, but reads the "-when-touched" keys; touchesEnded calls it
     * on a single tap.
     */
    protected void performActionWhenTouched() {

        String actionWhenTouched = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            actionWhenTouched = top.valueForProperty("action-when-touched");
        }

        if (actionWhenTouched != null) {
            HashMap<String, Object> paramsWhenTouched = top.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            HashMap<String, Object> sectionParams = params.paramsForProperty("params");
            Set<String> sectionKeys = sectionParams.keySet();
            for (String key : sectionKeys) {
                params.setValueForProperty(key, (String) sectionParams.get(key));
            }

            final String actionName = actionWhenTouched;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionName, null, params);
                }
            });

            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same pattern as the load script, but reads "script-when-touched" and "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        String scriptWhenTouched = null;
        HashMap<String, Object> formData = null;

        PapyrusTopSection top = mSbmlView.getTopSection();
        if (top != null) {
            scriptWhenTouched = top.valueForProperty("script-when-touched");
        }

        if (scriptWhenTouched != null) {
            String formIdentifier = null;
            if (top != null) {
                formIdentifier = top.valueForProperty("form-when-touched");
            }
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }
                final String scriptName = scriptWhenTouched;
                final HashMap<String, Object> paramsValue = formData;
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptName, paramsValue);
                    }
                };
                addOperation(run);
            }
        }
    }

    /**
     * Tries each name in turn and returns the first that resolves: the display unit's
     * "<id>_empty.sbml" (only when the unit has its own SBML), then the category's
     * "<id>_empty.sbml", then "category_<nature>_empty.sbml" (only when a category exists), then
     * "showcase_<nature>_empty.sbml". For example, an owner named "best" with no matching unit or
     * category files gets "showcase_best_empty.sbml" if it exists. Otherwise the default name is
     * returned without any existence check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String natureName;
        // The nature name is the owner's alternate name when it is non-null, otherwise the owner's
        // plain name.
        if (getOwner().getAlternateName() != null) {
            natureName = getOwner().getAlternateName();
        } else {
            natureName = getOwner().getName();
        }
        DisplayUnit category = getOwner().getCategory();
        String sbmlName;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_empty.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_empty.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("category_%s_empty.sbml", natureName);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        sbmlName = String.format("showcase_%s_empty.sbml", natureName);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        } else {
            return "showcase_default_empty.sbml";
        }
    }

    /**
     * Same fallback chain as getSbmlNameForDisplayUnit, with ".js" names. Note that the
     * display-unit and category steps are still gated on hasOwnSbml.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        String natureName;
        if (getOwner().getAlternateName() != null) {
            natureName = getOwner().getAlternateName();
        } else {
            natureName = getOwner().getName();
        }
        DisplayUnit category = getOwner().getCategory();
        String name;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            name = String.format("%s_empty.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        if (category != null) {
            if (category.hasOwnSbml()) {
                name = String.format("%s_empty.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(name) != null) {
                    return name;
                }
            }
            name = String.format("category_%s_empty.js", natureName);
            if (resourceLoader.getResourcePathWithName(name) != null) {
                return name;
            }
        }
        name = String.format("showcase_%s_empty.js", natureName);
        if (resourceLoader.getResourcePathWithName(name) != null) {
            return name;
        } else {
            return "showcase_default_empty.js";
        }
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        // Only a single tap triggers the touch action and script. The event is passed to the
        // superclass afterwards either way.
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(event);
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the child is released, so no late callbacks reach this
        // view.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
