/*
 * Fills a transparent showcase view with one embedded SBML view. The SBML file is picked from a
 * type string plus the owner's name and category. setType builds a placeholder display unit for
 * the catalog and hands it to the base class, then loads the SBML. It also saves the type that
 * loadScriptContext later uses to pick a script file. Lifecycle calls (appear, disappear, suspend,
 * resume, discard caches, release) are passed on to the embedded view. The SBML top section may
 * declare an action and a script for "loaded", "unloaded" and "touched"; these fire on appearing,
 * on disappearing and on a single tap.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class ShowcaseMoreView extends ShowcaseBaseView {

    /**
     * Type last passed to setType; it stays null until then. loadScriptContext uses it to build
     * the script file name.
     */
    protected String mType;

    /**
     * Created in initSubviews. Nearly every method here reads it, so they all rely on initSubviews
     * having run first.
     */
    private PapyrusSbmlView mSbmlView;

    public ShowcaseMoreView(Context context) {
        super(context);
    }

    public ShowcaseMoreView(Context context, Rect frame) {
        super(context, frame);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowcaseMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // transparent background
        this.setBackgroundColor(0);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // Starts at this view's current bounds. The flexible-size mask below then keeps it filling
        // this view as the view resizes.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        // flexible width and height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(0);
        mSbmlView.setDelegate(this);

        this.addView(mSbmlView);
    }

    @Override
    public Size getSizeThatFits() {
        // Reports the size the loaded SBML content asks for, so this view sizes itself to its
        // content.
        return mSbmlView.getSizeThatFits();
    }

    public void setType(String type, StoreCatalog catalog) {
        // create dummy display unit
        HashMap<String, Object> extraData = new HashMap<String, Object>();
        // Placeholder unit with the fixed identifier "__CATALOG__", kind "more", empty extra data
        // and the catalog's identifier. It exists only so the base class has a display unit and
        // catalog to work with.
        DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "more", catalog.getIdentifier(), extraData);

        // set display unit
        super.setDisplayUnit(displayUnit, catalog);

        // start profiling
        if (BaseKit.usesProfile()) {
            // Profiling starts here and is finished in didAppear, so a profile spans SBML loading
            // through the first appearance.
            this.startProfile();
        }

        // load sbml
        String sbmlName = this.getSbmlNameForType(type);
        // setDisplayUnit has already run, so the environment and template variables are read after
        // the unit and catalog are in place. The file name comes from the fallback chain in
        // getSbmlNameForType.
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());

        // save type
        mType = type;
    }

    @Override
    protected BKScriptContext loadScriptContext() {
        // The name resolver can fall back to a default name it never checks. If the loader has no
        // path for the resolved name, the base class's script context is used instead.
        String scriptName = this.getScriptNameForType(mType);
        String scriptPath = this.getResourceLoader().getResourcePathWithName(scriptName);
        if (scriptPath != null) {
            return this.loadScriptContentsOfFile(scriptPath);
        }

        return super.loadScriptContext();
    }

    @Override
    public void didAppear() {
        // Order matters here. Objects are activated and status refreshed before the loaded action
        // and script fire, so these act on a live, current SBML view. Profiling is finished last.
        super.didAppear();

        // activate objects
        mSbmlView.activateObjects();

        // reload subviews
        this.scheduleToReloadSubviews();

        // update status
        this.updateStatus();

        // perform action/script when loaded
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();

        // finish profiling
        if (BaseKit.usesProfile()) {
            this.finishProfile();
        }
    }

    @Override
    public void didDisappear() {
        super.didDisappear();

        // deactivate objects
        mSbmlView.deactivateObjects();
        // The unloaded action and script fire only after the SBML objects are deactivated.
        performActionWhenUnloaded();
        performScriptWhenUnloaded();
    }

    @Override
    public void didSuspend() {
        super.didSuspend();

        // suspend objects
        mSbmlView.suspendObjects();
    }

    @Override
    public void didResume() {
        super.didResume();

        // resume objects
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

        // update objects
        mSbmlView.updateObjects();
    }

    /**
     * Does nothing when there is no top section or it has no "action-when-loaded" value.
     */
    protected void performActionWhenLoaded() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-loaded");
        }
        if (action == null) {
            return;
        }

        // get final params
        HashMap<String, Object> params = topSection.paramsForProperty("params-when-loaded");
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
        // Each entry in the nested "params" map is copied onto actionParams as a property of its
        // own. The cast means every nested value must be a String. For example, a nested entry
        // "id" → "42" becomes setValueForProperty("id", "42").
        HashMap<String, Object> dynamicParams = actionParams.paramsForProperty("params");
        for (String key : dynamicParams.keySet()) {
            String value = (String) dynamicParams.get(key);
            actionParams.setValueForProperty(key, value);
        }

        // perform action
        final String finalAction = action;
        final PapyrusDataActionParams finalParams = actionParams;
        // The action fires after a 10 ms delay. The post action and post script below run at once,
        // so they start before the action itself fires.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseMoreView.this.didFireAction(finalAction, null, finalParams);
            }
        });

        // perform post action
        this.performPostActionForParams(actionParams, null);

        // perform post script
        this.performPostScriptForParams(actionParams);
    }

    /**
     * Does nothing when there is no "script-when-loaded" value.
     */
    protected void performScriptWhenLoaded() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded");
        }
        if (script == null) {
            return;
        }

        // get form for post script
        String form = null;
        if (topSection != null) {
            form = topSection.valueForProperty("form-when-loaded");
        }
        if (form != null) {
            // When a form is named and its data fails validation, the script is skipped entirely.
            if (this.validateFormDataForIdentifier(form) == false) {
                return;
            }
        }
        HashMap<String, Object> formData = null;
        if (form != null) {
            formData = this.getFormDataForIdentifier(form);
        }

        // perform script
        final String finalScript = script;
        final HashMap<String, Object> finalFormData = formData;
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // perform script
                ShowcaseMoreView.this.performScript(finalScript, finalFormData);
            }
        };
        // The script is queued as an operation instead of running inline. It receives the form
        // data, or null when no form is named.
        this.addOperation(operation);
    }

    /**
     * Same steps as performActionWhenLoaded, reading the "action-when-unloaded" and
     * "params-when-unloaded" properties; didDisappear calls it.
     */
    protected void performActionWhenUnloaded() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-unloaded");
        }
        if (action == null) {
            return;
        }

        // get final params
        HashMap<String, Object> params = topSection.paramsForProperty("params-when-unloaded");
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
        HashMap<String, Object> dynamicParams = actionParams.paramsForProperty("params");
        for (String key : dynamicParams.keySet()) {
            String value = (String) dynamicParams.get(key);
            actionParams.setValueForProperty(key, value);
        }

        // perform action
        final String finalAction = action;
        final PapyrusDataActionParams finalParams = actionParams;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseMoreView.this.didFireAction(finalAction, null, finalParams);
            }
        });

        // perform post action
        this.performPostActionForParams(actionParams, null);

        // perform post script
        this.performPostScriptForParams(actionParams);
    }

    /**
     * Same steps as performScriptWhenLoaded, reading "script-when-unloaded" and
     * "form-when-unloaded".
     */
    protected void performScriptWhenUnloaded() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded");
        }
        if (script == null) {
            return;
        }

        // get form for post script
        String form = null;
        if (topSection != null) {
            form = topSection.valueForProperty("form-when-unloaded");
        }
        if (form != null) {
            if (this.validateFormDataForIdentifier(form) == false) {
                return;
            }
        }
        HashMap<String, Object> formData = null;
        if (form != null) {
            formData = this.getFormDataForIdentifier(form);
        }

        // perform script
        final String finalScript = script;
        final HashMap<String, Object> finalFormData = formData;
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // perform script
                ShowcaseMoreView.this.performScript(finalScript, finalFormData);
            }
        };
        this.addOperation(operation);
    }

    /**
     * Same steps as performActionWhenLoaded, reading "action-when-touched" and
     * "params-when-touched"; touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = null;
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-touched");
        }
        if (action == null) {
            return;
        }

        // get final params
        HashMap<String, Object> params = topSection.paramsForProperty("params-when-touched");
        PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
        HashMap<String, Object> dynamicParams = actionParams.paramsForProperty("params");
        for (String key : dynamicParams.keySet()) {
            String value = (String) dynamicParams.get(key);
            actionParams.setValueForProperty(key, value);
        }

        // perform action
        final String finalAction = action;
        final PapyrusDataActionParams finalParams = actionParams;
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                ShowcaseMoreView.this.didFireAction(finalAction, null, finalParams);
            }
        });

        // perform post action
        this.performPostActionForParams(actionParams, null);

        // perform post script
        this.performPostScriptForParams(actionParams);
    }

    /**
     * Same steps as performScriptWhenLoaded, reading "script-when-touched" and
     * "form-when-touched".
     */
    protected void performScriptWhenTouched() {
        // get top section and properties
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = null;
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-touched");
        }
        if (script == null) {
            return;
        }

        // get form for post script
        String form = null;
        if (topSection != null) {
            form = topSection.valueForProperty("form-when-touched");
        }
        if (form != null) {
            if (this.validateFormDataForIdentifier(form) == false) {
                return;
            }
        }
        HashMap<String, Object> formData = null;
        if (form != null) {
            formData = this.getFormDataForIdentifier(form);
        }

        // perform script
        final String finalScript = script;
        final HashMap<String, Object> finalFormData = formData;
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // perform script
                ShowcaseMoreView.this.performScript(finalScript, finalFormData);
            }
        };
        this.addOperation(operation);
    }

    /**
     * Returns the first candidate the resource loader can find. Example: owner alternate name
     * "comics", a category "c1" with its own SBML, type "more". It tries "c1_more.sbml", then
     * "category_comics_more.sbml", then "showcase_comics_more.sbml", and finally returns
     * "showcase_default_more.sbml" without checking that it exists.
     */
    protected String getSbmlNameForType(String type) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        // The alternate name wins over the plain name whenever it is set.
        String name = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName()
                : this.getOwner().getName();
        DisplayUnit category = this.getOwner().getCategory();

        String sbmlName;
        if (category != null) {
            // The category's own-SBML flag only gates the identifier-based candidate. The
            // "category_" candidate is still tried whenever a category exists.
            if (category.hasOwnSbml()) {
                sbmlName = String.format("%s_%s.sbml", category.getIdentifier(), type);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                    return sbmlName;
                }
            }
            sbmlName = String.format("category_%s_%s.sbml", name, type);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
                return sbmlName;
            }
        }

        sbmlName = String.format("showcase_%s_%s.sbml", name, type);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null) {
            return sbmlName;
        }

        return String.format("showcase_default_%s.sbml", type);
    }

    /**
     * Same fallback chain as getSbmlNameForType, using ".js" names. The last default is returned
     * unchecked, so loadScriptContext checks its path.
     */
    protected String getScriptNameForType(String type) {
        PapyrusResourceLoader resourceLoader = this.getResourceLoader();
        String name = this.getOwner().getAlternateName() != null ? this.getOwner().getAlternateName()
                : this.getOwner().getName();
        DisplayUnit category = this.getOwner().getCategory();

        String scriptName;
        if (category != null) {
            if (category.hasOwnSbml()) {
                scriptName = String.format("%s_%s.js", category.getIdentifier(), type);
                if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                    return scriptName;
                }
            }
            scriptName = String.format("category_%s_%s.js", name, type);
            if (resourceLoader.getResourcePathWithName(scriptName) != null) {
                return scriptName;
            }
        }

        scriptName = String.format("showcase_%s_%s.js", name, type);
        if (resourceLoader.getResourcePathWithName(scriptName) != null) {
            return scriptName;
        }

        return String.format("showcase_default_%s.js", type);
    }

    //
    // MARK: - Touches
    //

    @Override
    public void touchesEnded(MotionEvent touch) {
        // Only a single tap fires the touched action, then the touched script. The base class
        // handles every touch end either way.
        if (this.isSingleTapUp(touch)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }

        super.touchesEnded(touch);
    }

    @Override
    public void release() {
        super.release();

        // The base class is released first, then the embedded SBML view.
        mSbmlView.release();
    }

}
