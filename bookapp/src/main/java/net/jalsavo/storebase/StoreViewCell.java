/*
 * Shows one store display unit as a cell by loading an SBML layout into an embedded
 * PapyrusSbmlView, choosing the layout and script resource names through a chain of fallbacks
 * based on the unit's identifier, type, owner and template. initSubviews creates the SBML view,
 * and setDisplayUnit then fills it. Lifecycle calls (appear, disappear, suspend, resume, cache
 * discard, status update) are passed to the SBML view after the base class handles them. Lookups
 * for form data, object views and back presses combine the base view with the SBML view. The SBML
 * top section can declare actions and scripts to run when the cell is loaded, unloaded or tapped,
 * and actions aimed at the owner are sent to the owning CellObjectView.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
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
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * A StoreBaseView whose content comes from SBML. It needs setOwner and initSubviews before a
 * display unit is set, because name resolution reads mOwner and loading uses mSbmlView.
 */
public class StoreViewCell extends StoreBaseView
{
    /**
     * The owner typed as CellObjectView. It is kept next to the base class's copy so its alternate
     * name, background-loading flag and performAction can be reached.
     */
    private CellObjectView   mOwner;

    /**
     * Created in initSubviews, so it is null until then. Nearly every method below dereferences
     * it.
     */
    protected PapyrusSbmlView mSbmlView;

    public StoreViewCell(Context context)
    {
        super(context);
    }

    public StoreViewCell(Context context, Rect frame)
    {
        super(context, frame);
    }

    public StoreViewCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StoreViewCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the owner in the base class and in the typed field, so the two stay the same.
     */
    public void setOwner(CellObjectView owner)
    {
        super.setOwner(owner);
        mOwner = owner;
    }

    public CellObjectView getOwner()
    {
        return mOwner;
    }

    protected void initAttributes()
    {
        super.initAttributes();
        // Transparent so the owner's background shows through the cell.
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void initSubviews()
    {
        super.initSubviews();

        // Sized to the cell's bounds with a flexible autoresizing mask so it follows the cell when
        // it resizes. Registering this cell as delegate is what routes actions fired from SBML
        // content into didFireAction here.
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * The base class records the unit first. A null unit leaves the SBML view's current page
     * untouched. When profiling is on, only the resource lookup and SBML load fall between
     * startProfile and finishProfile.
     */
    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
    {
        super.setDisplayUnit(displayUnit, catalog);
        if (BaseKit.usesProfile()) startProfile();
        if (displayUnit != null) {
            String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
            // The name comes from getSbmlNameForDisplayUnit, and the environment and template
            // variables are handed to the loader for the SBML content.
            mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
        }
        if (BaseKit.usesProfile()) finishProfile();
    }

    /**
     * Contents count as valid once the SBML view holds a page, meaning a load has produced one.
     */
    public boolean hasValidContents()
    {
        return (mSbmlView.getPage() != null);
    }

    /**
     * The transient display unit always asks for background loading. Any other unit defers to the
     * owner, so an owner must already be set.
     */
    public boolean needsBackgroundLoading()
    {
        if (getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        } else {
            return getOwner().needsBackgroundLoading();
        }
    }

    protected BKScriptContext loadScriptContext()
    {
        // Uses the cell's own script file when one exists, otherwise the default context.
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        // The script name follows the same fallback chain as the SBML name but with .js files.
        // Only an existing path loads the cell script, and otherwise the base class supplies the
        // context.
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
        return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
    }

    /**
     * Objects are activated before slave views are attached, and the reload, status update and
     * when-loaded action and script come after that. The loaded hooks read the SBML top section,
     * so they depend on a page having been loaded.
     */
    public void didAppear()
    {
        super.didAppear();
        mSbmlView.activateObjects();
        attachSlaveViews();
        scheduleToReloadSubviews();
        updateStatus();
        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Undoes didAppear in the matching order: deactivate, detach slave views, cancel the scheduled
     * reload, then run the unloaded action and script.
     */
    public void didDisappear()
    {
        super.didDisappear();
        mSbmlView.deactivateObjects();
        detachSlaveViews();
        cancelReloadingSubviews();
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    public void didSuspend()
    {
        super.didSuspend();
        mSbmlView.suspendObjects();
    }

    public void didResume()
    {
        super.didResume();
        mSbmlView.resumeObjects();
    }

    public void discardCaches()
    {
        super.discardCaches();
        mSbmlView.discardCaches();
    }

    public void updateStatus()
    {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    /**
     * The base class wins. The SBML view is asked only when the base returns null for this
     * identifier.
     */
    public HashMap<String, Object> getFormDataForIdentifier(String identifier)
    {
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

    /**
     * Both must validate. Because of the short-circuit, the SBML view is not consulted when the
     * base already rejects the form.
     */
    public boolean validateFormDataForIdentifier(String identifier)
    {
        return !super.validateFormDataForIdentifier(identifier)
            ? false
            : mSbmlView.validateFormDataForIdentifier(identifier);
    }

    /**
     * Same rule as form data: the base lookup first, then the SBML view as fallback.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier)
    {
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
        // Appends into the list the base returned, so base views come first, followed by SBML
        // views in the group.
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
        // Combined the same way as groups: base entries first, then SBML entries.
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return objectViews;
    }

    public boolean handleBackPressed()
    {
        // The SBML content gets first chance at the back press. The base class sees it only if the
        // SBML view did not consume it.
        return (mSbmlView.handleBackPressed()) ? true : super.handleBackPressed();
    }

    /**
     * Routes actions by target. Only target "owner" with a missing owner or an owner of "self"
     * goes to mOwner.performAction. For example, target=owner and owner=self goes to the owning
     * cell view, while target=owner and owner=cart, or no target, goes to the base dispatcher.
     */
    protected void didFireAction(final String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
    {
        final String target = params.valueForProperty("target");
        if (target == null || !target.equals("owner")) {
            super.didFireAction(action, dispatcher, params);
        } else {
            final String owner = params.valueForProperty("owner");
            if (owner == null || owner.equals("self")) {
                // No owner or "self": let the owning cell object view perform the action.
                mOwner.performAction(action, params);
            } else {
                super.didFireAction(action, dispatcher, params);
            }
        }
    }

    /**
     * Links each SBML object that has a view and a non-empty owner name to the object view it
     * names, found through the topmost store view. For example, owner "player" attaches to the
     * view with identifier "player" anywhere in that tree.
     */
    protected void attachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.<PapyrusObject>safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // The lookup above is replaced here, so "self" never needs to match an identifier.
                if (object.getOwner().equals("self")) {
                    // An owner of "self" means the parent object view (owner) of this cell.
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Resolves owners exactly as attachSlaveViews does, so each object view is detached from the
     * same owner view it was attached to.
     */
    protected void detachSlaveViews()
    {
        StoreBaseView topmostView = getTopmostStoreView();
        for (PapyrusObject object : BKArrayList.<PapyrusObject>safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    // An owner of "self" means the parent object view (owner) of this cell.
                    ownerView = getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
    }

    /**
     * Runs the top section's action-when-loaded, if one is declared, with params built from
     * params-when-loaded.
     */
    protected void performActionWhenLoaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null)
            ? topSection.valueForProperty("action-when-loaded")
            : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            // Lifts the nested "params" map into top-level properties. For example, {params: {id:
            // "42"}} makes params.valueForProperty("id") return "42". Each value is cast to
            // String, so a non-string value throws ClassCastException.
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }
            // The action itself is deferred through BaseKit.performBlockAfterDelay with a delay of
            // 10. The post action and post script below are called right away and not inside that
            // block.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run()
                {
                    didFireAction(action, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Queues the top section's script-when-loaded. When form-when-loaded names a form, the script
     * runs only if that form validates, and it receives that form's data.
     */
    protected void performScriptWhenLoaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null)
            ? topSection.valueForProperty("script-when-loaded")
            : null;
        if (script != null) {
            final String formIdentifier = (topSection != null)
                ? topSection.valueForProperty("form-when-loaded")
                : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                // The form data is captured now, before queuing, so the script sees the values as
                // of this call rather than when the operation runs.
                final HashMap<String, Object> scriptFormData = (formIdentifier != null)
                    ? getFormDataForIdentifier(formIdentifier)
                    : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        performScript(script, scriptFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded but with the action-when-unloaded and
     * params-when-unloaded keys, and it is called from didDisappear.
     */
    protected void performActionWhenUnloaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null)
            ? topSection.valueForProperty("action-when-unloaded")
            : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            // Nested "params" entries become top-level string properties, as in the loaded case.
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }
            // Deferred dispatch again, while the post action and post script are called straight
            // after scheduling.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run()
                {
                    didFireAction(action, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same as performScriptWhenLoaded but keyed on script-when-unloaded and form-when-unloaded. A
     * form that fails validation means no script is queued.
     */
    protected void performScriptWhenUnloaded()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null)
            ? topSection.valueForProperty("script-when-unloaded")
            : null;
        if (script != null) {
            final String formIdentifier = (topSection != null)
                ? topSection.valueForProperty("form-when-unloaded")
                : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> scriptFormData = (formIdentifier != null)
                    ? getFormDataForIdentifier(formIdentifier)
                    : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        performScript(script, scriptFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Tap counterpart, driven by action-when-touched and params-when-touched and called from
     * touchesEnded on a single tap.
     */
    protected void performActionWhenTouched()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String action = (topSection != null)
            ? topSection.valueForProperty("action-when-touched")
            : null;
        if (action != null) {
            HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
            HashMap<String, Object> extraParams = params.paramsForProperty("params");
            // Nested "params" entries are copied up as strings, as in the other action hooks.
            for (String property : extraParams.keySet()) {
                params.setValueForProperty(property, (String) extraParams.get(property));
            }
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run()
                {
                    didFireAction(action, null, params);
                }
            });
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Tap counterpart of the script hooks, using script-when-touched and form-when-touched. The
     * script is queued through addOperation and not run inline.
     */
    protected void performScriptWhenTouched()
    {
        final PapyrusTopSection topSection = mSbmlView.getTopSection();
        final String script = (topSection != null)
            ? topSection.valueForProperty("script-when-touched")
            : null;
        if (script != null) {
            final String formIdentifier = (topSection != null)
                ? topSection.valueForProperty("form-when-touched")
                : null;
            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> scriptFormData = (formIdentifier != null)
                    ? getFormDataForIdentifier(formIdentifier)
                    : null;
                Runnable operation = new Runnable() {
                    @Override
                    public void run()
                    {
                        performScript(script, scriptFormData);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * Picks the SBML file for a unit. A unit with its own SBML gets "<identifier>_cell.sbml" when
     * that resource exists. Banner, showcase and collection units go through the type-based chain,
     * and any other type gets catalog_default_cell.sbml without an existence check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String sbmlName;
        if (displayUnit.hasOwnSbml()) {
            // Example: book_172294_cell.sbml
            sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            sbmlName = "catalog_default_cell.sbml";
        }
        return sbmlName;
    }

    /**
     * The owner part of the name is the owner's alternate name when set, otherwise the unit's
     * owner. With showcase, owner movie and template top100, it tries showcase_movie_top100, then
     * showcase_movie, then showcase_default_top100, and finally returns showcase_default_cell.sbml
     * without checking that it exists.
     */
    protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String owner = (mOwner.getAlternateName() != null)
            ? mOwner.getAlternateName()
            : displayUnit.getOwner();
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        String sbmlName;

        // Example: showcase_movie_top100_cell.sbml
        if (template != null) {
            sbmlName = String.format("%s_%s_%s_cell.sbml", type, owner, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        // Example: showcase_movie_cell.sbml
        sbmlName = String.format("%s_%s_cell.sbml", type, owner);
        // An existing type_owner file is returned even when a template was given. The
        // template-specific default is tried only after the owner-specific name is missing.
        if (resourceLoader.getResourcePathWithName(sbmlName) == null) {
            if (template != null) {
                // Example: showcase_default_top100_cell.sbml
                sbmlName = String.format("%s_default_%s_cell.sbml", type, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            // Example: showcase_default_cell.sbml
            sbmlName = String.format("%s_default_cell.sbml", type);
        }

        return sbmlName;
    }

    /**
     * Mirrors getSbmlNameForDisplayUnit with .js names. The hasOwnSbml flag also decides whether a
     * per-unit script is looked for.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String scriptName;
        if (displayUnit.hasOwnSbml()) {
            // Example: book_172294_cell.js
            scriptName = String.format("%s_cell.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }
        if (displayUnit.getType().equals("banner")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        } else if (displayUnit.getType().equals("showcase")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        } else if (displayUnit.getType().equals("collection")) {
            scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        } else {
            scriptName = "catalog_default_cell.js";
        }
        return scriptName;
    }

    /**
     * Same four-step fallback as the SBML version. loadScriptContext checks the final default name
     * for existence before using it.
     */
    protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
    {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String owner = (mOwner.getAlternateName() != null)
            ? mOwner.getAlternateName()
            : displayUnit.getOwner();
        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
        String scriptName;

        // Example: showcase_movie_top100_cell.js
        if (template != null) {
            scriptName = String.format("%s_%s_%s_cell.js", type, owner, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        // Example: showcase_movie_cell.js
        scriptName = String.format("%s_%s_cell.js", type, owner);
        if (resourceLoader.getResourcePathWithName(scriptName) == null) {
            if (template != null) {
                // Example: showcase_default_top100_cell.js
                scriptName = String.format("%s_default_%s_cell.js", type, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            // Example: showcase_default_cell.js
            scriptName = String.format("%s_default_cell.js", type);
        }

        return scriptName;
    }

    public void touchesEnded(MotionEvent touch)
    {
        // Only a single tap triggers the touched action and then the touched script. The base
        // class receives every touch end regardless.
        if (isSingleTapUp(touch)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    /**
     * The base class is released first. Then the delegate link set in initSubviews is cleared
     * before the SBML view itself is released.
     */
    public void release()
    {
        super.release();
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
