/*
 * Shows a placeholder page for a store subview by loading an SBML page, and optionally a script,
 * chosen from resources by subview name and type. It then keeps that page's labels and progress
 * bars in step with message and progress values set from outside. setSubView builds a display
 * unit, picks the SBML file through a fallback chain and loads it into mSbmlView. While the page
 * builds, sbmlViewCreateViewForObject collects "message" labels and "progress" views into lists
 * that updateMessageLabels and updateProgressViews drive. Lifecycle callbacks relay activation,
 * suspension and release to mSbmlView and fire the page's top-section actions and scripts on load,
 * unload and single tap, while a progress-mode change rebuilds the page so PROGRESS_MODE reaches
 * it.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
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

public class SubViewThrobberView extends StoreBaseView {

    /**
     * Renders the chosen SBML page; it is created in initSubviews, resized with this view, and has
     * this view as its delegate so every object view it creates passes through
     * sbmlViewCreateViewForObject.
     */
    protected PapyrusSbmlView mSbmlView;
    /**
     * Labels whose "type" property is "message", gathered as the page builds its views and cleared
     * in resetSubviews; each one is given mMessage.
     */
    protected ArrayList<PapyrusLabel> mMessageLabels;
    /**
     * Progress views whose "type" property is "progress", gathered and cleared like
     * mMessageLabels; each one is given the mProgress / mTotalSize fraction.
     */
    protected ArrayList<PapyrusProgressView> mProgressViews;

    /**
     * Kept so reloadData can call setSubView again with the same arguments, and read by the SBML
     * and script name lookups, the template variables and the environment.
     */
    private String mSubView;
    private String mType;
    /**
     * Published to the page as PROGRESS_MODE=yes only while true; a change rebuilds the page.
     */
    private boolean mProgressMode;
    /**
     * Denominator of the progress fraction; a value of zero or less makes every progress view show
     * 0.
     */
    private long mTotalSize;
    private long mProgress;
    private String mMessage;

    public SubViewThrobberView(Context context) {
        super(context);
    }

    public SubViewThrobberView(Context context, Rect frame) {
        super(context, frame);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubViewThrobberView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The two lists must exist before the page starts creating views, because
     * sbmlViewCreateViewForObject adds to them.
     */
    protected void initAttributes() {
        super.initAttributes();

        mMessageLabels = new ArrayList<>();
        mProgressViews = new ArrayList<>();

        // A transparent background leaves whatever lies behind this view visible around the page.
        setBackgroundColor(Color.TRANSPARENT);
    }

    protected void initSubviews() {
        super.initSubviews();

        // Screen
        mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
        // Flexible size lets the page follow this view's bounds, and didChangeSize passes the new
        // page size on as well.
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        // With this view as delegate, the page's object views are created through this class,
        // which lets the message and progress views be collected.
        mSbmlView.setDelegate(this);
        addView(mSbmlView);
    }

    /**
     * The fitting size is the loaded page's own size, so callers size this view to its content.
     */
    public Size getSizeThatFits() {
        return mSbmlView.getSizeThatFits();
    }

    protected void didChangeSize(Size size) {
        // Pass
        super.didChangeSize(size);

        // Relay
        mSbmlView.setPageSize(size);
    }

    /**
     * Builds a display unit with identifier "__SUBVIEW__" in the "MainApp" catalog, then loads the
     * page picked for the given subview and type.
     */
    public void setSubView(String subView, String type) {
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit unit = new DisplayUnit("__SUBVIEW__", "subview", subView, new HashMap<String,Object>());
        setDisplayUnit(unit, catalog);

        // These fields must be set before the name lookup and the template and environment calls
        // below, because those read the fields and not the unit.
        mSubView = subView;
        mType = type;

        String sbmlName = getSbmlNameForDisplayUnit(unit);
        // The environment carries SUBVIEW and PROGRESS_MODE, and the template variables carry
        // SUBVIEW plus any catalog data for the subview.
        mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }

    /**
     * Once the lists are emptied, only views created afterwards receive message and progress
     * updates.
     */
    public void resetSubviews() {
        super.resetSubviews();

        mMessageLabels.clear();
        mProgressViews.clear();
    }

    /**
     * The script name comes from the same fallback chain as the SBML name; if the resource loader
     * gives no path for it, even for the final default name, the base class loads its own script
     * context.
     */
    protected BKScriptContext loadScriptContext() {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        scriptName = getResourceLoader().getResourcePathWithName(scriptName);

        if (scriptName != null)
            return loadScriptContentsOfFile(scriptName);

        return super.loadScriptContext();
    }

    /**
     * The whole page is rebuilt only when the flag actually changes, because reloadData tears down
     * and reloads everything.
     */
    public void setProgressMode(boolean progressMode) {
        if (progressMode != mProgressMode) {
            mProgressMode = progressMode;
            reloadData();
        }
    }

    /**
     * The message is stored so that labels created by a later reload can be filled again in
     * reloadData.
     */
    public void setMessage(String message) {
        mMessage = message;
        updateMessageLabels();
    }

    /**
     * A new total restarts progress at zero, so a stale position from an earlier total is never
     * shown.
     */
    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
        mProgress = 0;
        updateProgressViews();
    }

    public void setProgress(long progress) {
        mProgress = progress;
        updateProgressViews();
    }

    /**
     * The page's objects are activated first, then attached to their owner views, then refreshed,
     * and only then are the loaded action and script fired, so that these run against a live page.
     */
    public void didAppear() {
        super.didAppear();
        mSbmlView.activateObjects();

        //--------------------------------------------------------------------------------
        // TAKE CARE OF SUBVIEWS
        //--------------------------------------------------------------------------------

        attachSlaveViews();

        //--------------------------------------------------------------------------------
        // RELOAD SUBVIEWS ASYNCHRONOUSLY
        //--------------------------------------------------------------------------------

        scheduleToReloadSubviews();

        //--------------------------------------------------------------------------------
        // UPDATE STATUS
        //--------------------------------------------------------------------------------

        updateStatus();

        //--------------------------------------------------------------------------------
        // PERFORM [ACTION|SCRIPT] WHEN LOADED
        //--------------------------------------------------------------------------------

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * Undoes didAppear: objects are deactivated and detached from their owners and pending reloads
     * are cancelled before the unloaded action and script fire.
     */
    public void didDisappear() {
        super.didDisappear();
        mSbmlView.deactivateObjects();

        //--------------------------------------------------------------------------------
        // TAKE CARE OF SUBVIEWS
        //--------------------------------------------------------------------------------

        detachSlaveViews();

        //--------------------------------------------------------------------------------
        // CANCEL RELOADING SUBVIEWS
        //--------------------------------------------------------------------------------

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
     * Runs a full unload, load and appear cycle with the stored subview and type so the page picks
     * up the new environment, such as PROGRESS_MODE.
     */
    public void reloadData() {
        didDisappear();
        setSubView(mSubView, mType);
        didAppear();

        //--------------------------------------------------------------------------------
        // CUSTOM COMPONENTS
        //--------------------------------------------------------------------------------

        updateMessageLabels();
        updateProgressViews();
    }

    public void updateStatus() {
        super.updateStatus();
        mSbmlView.updateObjects();
    }

    /**
     * Objects on this page take precedence; only identifiers the page does not know are looked up
     * by the base class.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = mSbmlView.getObjectForIdentifier(identifier);

        if (object != null)
            return (PapyrusObjectView)object.getView();

        return super.getObjectViewForIdentifier(identifier);
    }

    /**
     * The base class results come first, followed by the page's views for the same group.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForGroup(group);
        array.addAll(mSbmlView.getObjectViewsForGroup(group));
        return array;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> array = super.getObjectViewsForOwner(owner);
        array.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return array;
    }

    /**
     * The page gets the first chance to consume back; the base class handles it only if the page
     * does not.
     */
    public boolean handleBackPressed() {
        if (mSbmlView.handleBackPressed())
            return true;

        return super.handleBackPressed();
    }

    protected void updateMessageLabels() {
        for (PapyrusLabel label : mMessageLabels) {
            label.setText(mMessage);
        }
    }

    /**
     * The fraction is progress over total; for example, a total of 200 and a progress of 50 set
     * each view to 0.25.
     */
    protected void updateProgressViews() {
        for (PapyrusProgressView progressView : mProgressViews) {
            if (mTotalSize > 0) {
                progressView.setPosition(((float)mProgress / (float)mTotalSize));
            } else {
                // A total of zero or less gives position 0 instead of dividing by zero, which
                // would give NaN or infinity.
                progressView.setPosition(0);
            }
        }
    }

    /**
     * Each page object that has a view and a non-empty owner is attached as a slave of the owner's
     * view, which is looked up from the topmost store view so owners anywhere on the screen can be
     * found.
     */
    protected void attachSlaveViews() {
        StoreBaseView mainStoreView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView == null)
                continue;

            // An empty owner means the object stands alone; an owner identifier that no view
            // matches is skipped.
            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = mainStoreView.getObjectViewForIdentifier(object.getOwner());

                if (ownerView != null)
                    ownerView.attachSlaveView(objectView);
            }
        }
    }

    /**
     * Mirrors attachSlaveViews: the same owner lookup is used so each view is detached from the
     * owner it was attached to.
     */
    protected void detachSlaveViews() {
        StoreBaseView mainStoreView = getTopmostStoreView();

        for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView == null)
                continue;

            if (object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = mainStoreView.getObjectViewForIdentifier(object.getOwner());

                if (ownerView != null)
                    ownerView.detachSlaveView(objectView);
            }
        }
    }

    /**
     * Fires the top section's "action-when-loaded", if set, with parameters from
     * "params-when-loaded"; topSection cannot be null inside the branch because action is only set
     * from it.
     */
    protected void performActionWhenLoaded() {
        String action = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            action = topSection.valueForProperty("action-when-loaded");
        }

        if (action != null) {
            HashMap<String,Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);

            HashMap<String,Object> paramsProperty = params.paramsForProperty("params");

            // Each entry of the nested "params" map is copied in as a property value; the cast
            // requires every value to be a String.
            for (String param : paramsProperty.keySet()) {
                params.setValueForProperty(param, (String)paramsProperty.get(param));
            }

            final String finalAction = action;

            // The action is fired after a delay of 10, so the post action and post script below
            // are started before it runs.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });

            // post
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Runs the top section's "script-when-loaded" through addOperation; if "form-when-loaded"
     * names a form, the script runs only when that form validates, and it gets the form's data,
     * otherwise it gets null data.
     */
    protected void performScriptWhenLoaded() {
        String script = null;
        HashMap<String,Object> formData = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded");
        }

        if (script != null) {
            String formIdentifier = null;

            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-loaded");
            }

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }

                final String finalScript = script;
                final HashMap<String,Object> finalFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(finalScript, finalFormData);
                    }
                };

                addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, but with "action-when-unloaded" and
     * "params-when-unloaded"; it is called from didDisappear.
     */
    protected void performActionWhenUnloaded() {
        String action = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            action = topSection.valueForProperty("action-when-unloaded");
        }

        if (action != null) {
            HashMap<String,Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);

            HashMap<String,Object> paramsProperty = params.paramsForProperty("params");

            for (String param : paramsProperty.keySet()) {
                params.setValueForProperty(param, (String)paramsProperty.get(param));
            }

            final String finalAction = action;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });

            // post
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same steps as performScriptWhenLoaded, but with the "-when-unloaded" script and form
     * properties.
     */
    protected void performScriptWhenUnloaded() {
        String script = null;
        HashMap<String,Object> formData = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded");
        }

        if (script != null) {
            String formIdentifier = null;

            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-unloaded");
            }

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }

                final String finalScript = script;
                final HashMap<String,Object> finalFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(finalScript, finalFormData);
                    }
                };

                addOperation(operation);
            }
        }
    }

    /**
     * Same steps as performActionWhenLoaded, but with the "-when-touched" properties; it is called
     * from touchesEnded on a single tap.
     */
    protected void performActionWhenTouched() {
        String action = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            action = topSection.valueForProperty("action-when-touched");
        }

        if (action != null) {
            HashMap<String,Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            HashMap<String,Object> paramsProperty = params.paramsForProperty("params");

            for (String param : paramsProperty.keySet()) {
                params.setValueForProperty(param, (String)paramsProperty.get(param));
            }

            final String finalAction = action;

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                public void run() {
                    didFireAction(finalAction, null, params);
                }
            });

            // post
            performPostActionForParams(params, null);
            performPostScriptForParams(params);
        }
    }

    /**
     * Same steps as performScriptWhenLoaded, but with "script-when-touched" and
     * "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        String script = null;
        HashMap<String,Object> formData = null;

        PapyrusTopSection topSection = mSbmlView.getTopSection();

        if (topSection != null) {
            script = topSection.valueForProperty("script-when-touched");
        }

        if (script != null) {
            String formIdentifier = null;

            if (topSection != null) {
                formIdentifier = topSection.valueForProperty("form-when-touched");
            }

            if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
                if (formIdentifier != null) {
                    formData = getFormDataForIdentifier(formIdentifier);
                }

                final String finalScript = script;
                final HashMap<String,Object> finalFormData = formData;

                Runnable operation = new Runnable() {
                    public void run() {
                        performScript(finalScript, finalFormData);
                    }
                };

                addOperation(operation);
            }
        }
    }

    /**
     * Tries names from most to least specific and returns the first one the resource loader finds
     * a path for; with subview "books" and type "list", it checks books_list_throbber.sbml, then
     * subview_list_throbber.sbml, then books_throbber.sbml, and otherwise returns
     * subview_throbber.sbml without a check.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit unit) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // Without a type, the two type-specific names are skipped; without a subview, only the
        // first name is skipped.
        if (mType != null) {
            if (mSubView != null) {
                sbmlName = String.format("%s_%s_throbber.sbml", mSubView, mType);

                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }

            sbmlName = String.format("subview_%s_throbber.sbml", mType);

            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        if (mSubView != null) {
            sbmlName = String.format("%s_throbber.sbml", mSubView);

            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        return "subview_throbber.sbml";
    }

    /**
     * Same fallback chain as getSbmlNameForDisplayUnit with .js names; the unchecked final name
     * may still have no path, which loadScriptContext handles.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit unit) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        if (mType != null) {
            if (mSubView != null) {
                scriptName = String.format("%s_%s_throbber.js", mSubView, mType);

                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }

            scriptName = String.format("subview_%s_throbber.js", mType);

            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        if (mSubView != null) {
            scriptName = String.format("%s_throbber.js", mSubView);

            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        return "subview_throbber.js";
    }

    /**
     * The catalog's display unit data for the subview is merged over the base variables, and
     * SUBVIEW is written last so it wins over any key of that name in the catalog data.
     */
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> variables = super.getTemplateVariables();

        DisplayUnit auxiliary = getAuxiliaryForSubViewOfCatalog(getCatalog(), mSubView);

        if (auxiliary != null) {
            variables.putAll(BKHashMap.toVariables(auxiliary.getDataDict()));
        }

        if (mSubView != null) {
            variables.put("SUBVIEW", mSubView);
        }

        return variables;
    }

    /**
     * A null environment from the base class is replaced with an empty map so the keys below can
     * still be added; PROGRESS_MODE is left out entirely when the mode is off.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();

        if (environment == null)
            environment = new HashMap<>();

        if (mSubView != null)
            environment.put("SUBVIEW", mSubView);

        if (mProgressMode)
            environment.put("PROGRESS_MODE", "yes");

        return environment;
    }

    /**
     * A null subview returns null so getTemplateVariables adds no catalog data.
     */
    protected DisplayUnit getAuxiliaryForSubViewOfCatalog(StoreCatalog catalog, String subView) {
        if (subView != null)
            return catalog.getDisplayUnitForSubView(subView);

        return null;
    }

    /**
     * Each view is created by the base class, and labels typed "message" and progress views typed
     * "progress" are also kept so they can be updated later.
     */
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = super.sbmlViewCreateViewForObject(sbmlView, object, objectHelper);

        if (view instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)view;

            if (label.valueForProperty("type").equals("message"))
                mMessageLabels.add(label);
        } else if (view instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView)view;

            if (progressView.valueForProperty("type").equals("progress"))
                mProgressViews.add(progressView);
        }

        return view;
    }

    /**
     * A single tap fires the touched action and script before the base class handles the touch;
     * other touch ends go only to the base class.
     */
    public void touchesEnded(MotionEvent event) {
        if (isSingleTapUp(event)) {
            performActionWhenTouched();
            performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    public void release() {
        super.release();
        // The delegate is cleared before release so the page no longer calls back into this view
        // while it is being torn down.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }
}
