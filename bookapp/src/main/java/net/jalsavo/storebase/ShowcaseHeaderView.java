/*
 * Hosts one SBML page that fills this header and chooses which SBML and script files to load from
 * the display unit and the owner's category and name. It forwards lifecycle, lookup, form and
 * back-press calls to that page. setDisplayUnit resolves a file name through a fallback chain and
 * loads it. didAppear activates the page, attaches its objects to their owner views and fires the
 * "when loaded" action and script; didDisappear undoes this and fires the "when unloaded" pair. A
 * single tap fires the "when touched" pair. Every method reads mSbmlView, which is only assigned
 * in initSubviews.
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

public class ShowcaseHeaderView extends ShowcaseBaseView {

    /**
     * The page view created in initSubviews; this class keeps no other state of its own, so
     * content, objects and validity all come from it.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseHeaderView(Context context) {
        super(context);
    }

    public ShowcaseHeaderView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // The header draws nothing itself, so only the page's own drawing shows over whatever lies
        // behind.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The page starts at this view's bounds and uses flexible autoresizing so it follows later
        // size changes; this view is its delegate until release clears it.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);

        addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // The fitting size is taken entirely from the loaded page, so the header's size follows
        // its SBML content.
        return mSbmlView.getSizeThatFits();
    }

    @Override
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The base class is updated first, then the name is resolved for the given unit;
        // getSbmlNameForDisplayUnit always returns a name, falling back to the default header
        // file.
        super.setDisplayUnit(displayUnit, catalog);

        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    @Override
    public boolean hasValidContents() {
        // Valid only once the page view has produced a page.
        return (mSbmlView.getPage() != null) ? true : false;
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The script name follows the same fallback chain as the SBML, using the unit stored on
        // this view; if even the chosen name has no resource path, the base class context is used.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Order on appear: page objects are activated, their views are attached to owners, a
        // subview reload is scheduled, status is refreshed, and only then are the loaded action
        // and script fired.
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

        // Mirrors didAppear: objects deactivate, slave views detach from their owners, any pending
        // reload is cancelled, then the unloaded action and script fire.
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

        // Besides the base status, every object on the page is told to update; didAppear relies on
        // this.
        mSbmlView.updateObjects();
    }

    @Override
    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
    }

    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // A match found by the base class wins; the page is asked only when that lookup returns
        // null.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both checks must pass; the page's validation is not run when the base check already
        // fails.
        if (!super.validateFormDataForIdentifier(identifier)) {
            return false;
        }
        return mSbmlView.validateFormDataForIdentifier(identifier);
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            // Same precedence as form data: the base lookup first, the page only on a null result.
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        // The list returned by the base class is extended in place with the page's matches, base
        // results first; no duplicate check is made.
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

    @Override
    public boolean handleBackPressed() {
        // The page gets the first chance to consume the back press; the base class handles it only
        // when the page returns false.
        if (mSbmlView.handleBackPressed()) {
            return true;
        }
        return super.handleBackPressed();
    }

    /* protected */

    protected void attachSlaveViews() {
        // For each page object that has a view and a non-empty owner string, the owner is looked
        // up by identifier in the topmost store view. The owner "self" replaces that lookup with
        // this view's own owner. For example, an object owned by "cart" is attached to whatever
        // view the topmost store view returns for "cart"; objects with no view or no owner, or
        // whose owner is not found, are skipped.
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
        // Resolves owners exactly as attachSlaveViews does, so each view is detached from the
        // owner it was attached to as long as the topmost lookup still returns the same view.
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
        // Nothing happens unless the page's top section defines "action-when-loaded".
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenLoaded = (topSection != null) ? topSection.paramsForProperty("params-when-loaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            // Each entry of the nested "params" map is copied back as a property value; the cast
            // means every value there must be a String.
            HashMap<String, Object> mutableParams = params.paramsForProperty("params");
            for (String property : mutableParams.keySet()) {
                params.setValueForProperty(property, (String)mutableParams.get(property));
            }

            // The action itself fires after a delay of 10, while the post action and post script
            // below are called right away without waiting for it.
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

    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Runs only when the top section defines "script-when-loaded".
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            boolean validateForm = (formIdentifier != null) ? true : false;
            // When "form-when-loaded" names a form, the script runs only if that form validates; a
            // failing form silently skips it.
            if (!validateForm || validateFormDataForIdentifier(formIdentifier)) {
                // Form data is captured now, before queuing, so the script sees the values present
                // at load time.
                final HashMap<String, Object> form = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                    performScript(script, form);
                    }
                };
                // The script is queued with addOperation rather than run inline.
                addOperation(operation);
            }
        }
    }

    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, using the "action-when-unloaded" and
        // "params-when-unloaded" properties.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenUnloaded = (topSection != null) ? topSection.paramsForProperty("params-when-unloaded") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> mutableParams = params.paramsForProperty("params");
            for (String property : mutableParams.keySet()) {
                params.setValueForProperty(property, (String)mutableParams.get(property));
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

    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performScriptWhenLoaded, using "script-when-unloaded" and
        // "form-when-unloaded".
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            boolean validateForm = (formIdentifier != null) ? true : false;
            if (!validateForm || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> form = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, form);
                    }
                };
                addOperation(operation);
            }
        }
    }

    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performActionWhenLoaded, using "action-when-touched" and
        // "params-when-touched"; it is called from touchesEnded on a single tap.
        final String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenTouched = (topSection != null) ? topSection.paramsForProperty("params-when-touched") : null;
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> mutableParams = params.paramsForProperty("params");
            for (String property : mutableParams.keySet()) {
                params.setValueForProperty(property, (String)mutableParams.get(property));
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

    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        // Same steps as performScriptWhenLoaded, using "script-when-touched" and
        // "form-when-touched".
        final String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            boolean validateForm = (formIdentifier != null) ? true : false;
            if (!validateForm || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> form = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(script, form);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Tries names in order and returns the first one the resource loader can find: the unit's
     * identifier header, the category's identifier header, "category_{name}", "showcase_{name}",
     * then the default, which is returned unchecked. {name} is the owner's alternate name when
     * set, else its name. For example, with no category, a unit lacking its own SBML and a name of
     * "new", the result is "showcase_new_header.sbml" if present, else
     * "showcase_default_header.sbml".
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // {identifier}_header.sbml
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String sbmlName = String.format("%s_header.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Both category-based names are tried only when the owner has a category; the
        // "category_{name}" name does not depend on hasOwnSbml.
        if (category != null) {
            // {identifier}_header.sbml
            if (category.hasOwnSbml()) {
                String sbmlName = String.format("%s_header.sbml", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }

            // category_{name}_header.sbml
            String sbmlName = String.format("category_%s_header.sbml", name);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // showcase_{name}_header.sbml
        String sbmlName = String.format("showcase_%s_header.sbml", name);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        // showcase_default_header.sbml
        sbmlName = "showcase_default_header.sbml";
        return sbmlName;
    }

    /**
     * Same chain and order as getSbmlNameForDisplayUnit but with ".js" names; the identifier-based
     * script names are still gated on hasOwnSbml. The unchecked default may not exist, which
     * loadScriptContext handles by falling back to the base context.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String name = (getOwner().getAlternateName() != null) ? getOwner().getAlternateName() : getOwner().getName();
        DisplayUnit category = getOwner().getCategory();

        // {identifier}_header.js
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            String scriptName = String.format("%s_header.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        if (category != null) {
            // {identifier}_header.js
            if (category.hasOwnSbml()) {
                String scriptName = String.format("%s_header.js", category.getIdentifier());
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }

            // category_{name}_header.js
            String scriptName = String.format("category_%s_header.js", name);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // showcase_{name}_header.js
        String scriptName = String.format("showcase_%s_header.js", name);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        // showcase_default_header.js
        scriptName = "showcase_default_header.js";
        return scriptName;
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap fires the touched action and script, in that order; super.touchesEnded
        // runs for every touch either way.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    @Override
    public void release() {
        super.release();

        // The delegate is cleared before the page is released so it cannot call back into this
        // view during or after its release.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

}
