/*
 * Runs lifecycle hooks that the top section of this catalog's SBML layout declares, and keeps a
 * single "container" view alive across layout rebuilds. When the controller reports foreground or
 * background, the matching action (plus an optional post-action) is fired after a short delay. The
 * matching script is queued with addOperation, and it may first have to pass validation of a named
 * form. While views are created, the first blank view with id "container" is kept. Later blank
 * views with that id hand their settings over to the kept one, so getContainerView keeps returning
 * the same instance.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusBlankView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppCatalogView extends StoreCatalogBaseView {

    public MainAppCatalogView(Context context)
    {
        super(context);
    }

    public MainAppCatalogView(Context context, Rect frame)
    {
        super(context, frame);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MainAppCatalogView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initAttributes()
    {
        super.initAttributes();

        // This runs after super.initAttributes so that, with a profile in use, bottom-right
        // overrides whatever stats gravity the base set; without a profile the base value stays.
        if (BaseKit.usesProfile())
            mStatsGravity = BKGeometry.BKGravity.BottomRight;
    }

    @Override
    public void setCatalog(StoreCatalog catalog)
    {
        super.setCatalog(catalog);
    }

    @Override
    public boolean usesModuleLoader()
    {
        // The base class decides what returning false switches off; this view always answers
        // false.
        return false;
    }

    public ViewGroup getContainerView()
    {
        // This is null until a blank view with id "container" has passed through
        // sbmlViewCreateViewForObject.
        return mContainerView;
    }

    public void didEnterForeground()
    {
        // Actions are scheduled before scripts, but actions fire through a 10-unit delayed block
        // while scripts go through addOperation, so their actual run order depends on those two
        // mechanisms.
        performActionWhenForeground();
        performScriptWhenForeground();
    }

    public void didEnterBackground()
    {
        performActionWhenBackground();
        performScriptWhenBackground();
    }

    /**
     * The caller's action name and data dictionary are captured in the queued operation and handed
     * to performScriptForAction, together with the "script-when-read" script.
     */
    public void performScriptWhenReadForAction(String action, HashMap<String, Object> dataDict)
    {
        // Invoke 'script-when-read' (if any)
        final String scriptWhenRead;
        // The top section is null when no layout has been loaded; then the property counts as
        // absent and nothing is queued.
        final PapyrusTopSection sbmlTopSection = mSbmlView.getTopSection();
        {
            if (sbmlTopSection != null)
                scriptWhenRead = sbmlTopSection.valueForProperty("script-when-read");
            else
                scriptWhenRead = null;
        }

        if (scriptWhenRead != null) {
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    performScriptForAction(scriptWhenRead, action, dataDict);
                }
            };
            addOperation(operation);
        }
    }

    protected void performActionWhenForeground()
    {
        final PapyrusTopSection sbmlTopSection = mSbmlView.getTopSection();

        final String actionWhenForeground;
        {
            if (sbmlTopSection != null)
                actionWhenForeground = sbmlTopSection.valueForProperty("action-when-foreground");
            else
                actionWhenForeground = null;
        }

        if (actionWhenForeground != null) {
            // The "params-when-foreground" dictionary becomes the argument object for the action,
            // its close-popup flag and its post-action.
            final HashMap<String,Object> paramsWhenForeground = sbmlTopSection.paramsForProperty("params-when-foreground");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenForeground);

            // Apply params
            {
                // Entries of the nested "params" dictionary are lifted to the top level; for
                // example {params: {tab: "home"}} adds tab="home". Each value is cast to String,
                // so a non-string value throws ClassCastException.
                final HashMap<String,Object> actionParams = params.paramsForProperty("params");
                for (String property: actionParams.keySet()) {
                    String value = (String) actionParams.get(property);
                    params.setValueForProperty(property, value);
                }
            }

            // Perform after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    // The close-popup flag is read inside the delayed block, so the popup is
                    // dismissed only after the action has fired.
                    didFireAction(actionWhenForeground, null, params);

                    // Close popup (if required)
                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                }
            });

            // Perform post-action (if any)
            final String postAction = params.valueForProperty("post-action");
            // The post-action is scheduled with the same 10-unit delay right after the main
            // action, so it does not wait for that action to complete. Its arguments come only
            // from the nested "post-params" dictionary, not from the merged params.
            if (postAction != null) {
                final HashMap<String,Object> postParamsDict = params.paramsForProperty("post-params");
                final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamsDict);

                // Perform after a short delay
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);

                        // Close popup (if required)
                        if (postParams.boolValueForProperty("close-popup", false))
                            dismissPopupView();
                    }
                });
            }
        }
    }

    /**
     * The "script-when-foreground" script is queued for later; when "form-when-foreground" names a
     * form, that form must validate first.
     */
    protected void performScriptWhenForeground()
    {
        // Invoke 'script-when-foreground' (if any)
        final String scriptWhenForeground;
        final PapyrusTopSection sbmlTopSection = mSbmlView.getTopSection();
        {
            if (sbmlTopSection != null)
                scriptWhenForeground = sbmlTopSection.valueForProperty("script-when-foreground");
            else
                scriptWhenForeground = null;
        }

        if (scriptWhenForeground != null) {
            String formIdentifier;
            {
                if (sbmlTopSection != null)
                    formIdentifier = sbmlTopSection.valueForProperty("form-when-foreground");
                else
                    formIdentifier = null;
            }

            // If no form is named, the script runs with null form data. If a form is named and
            // fails validation, the script is skipped completely.
            if (formIdentifier == null ||
                validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formDataDict;
                // The form data is read now, when scheduling, so edits made before the queued
                // operation runs are not seen.
                if (formIdentifier != null)
                    formDataDict = getFormDataForIdentifier(formIdentifier);
                else
                    formDataDict = null;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenForeground, formDataDict);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * This mirrors performActionWhenForeground, but reads "action-when-background" and
     * "params-when-background".
     */
    protected void performActionWhenBackground()
    {
        final PapyrusTopSection sbmlTopSection = mSbmlView.getTopSection();

        final String actionWhenBackground;
        {
            if (sbmlTopSection != null)
                actionWhenBackground = sbmlTopSection.valueForProperty("action-when-background");
            else
                actionWhenBackground = null;
        }

        if (actionWhenBackground != null) {
            final HashMap<String,Object> paramsWhenBackground = sbmlTopSection.paramsForProperty("params-when-background");
            final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenBackground);

            // Apply params
            {
                // The same lifting applies as for foreground: nested "params" entries are copied
                // to the top level, and each value must be a String.
                final HashMap<String,Object> actionParams = params.paramsForProperty("params");
                for (String property: actionParams.keySet()) {
                    String value = (String) actionParams.get(property);
                    params.setValueForProperty(property, value);
                }
            }

            // Perform after a short delay
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    didFireAction(actionWhenBackground, null, params);

                    // Close popup (if required)
                    if (params.boolValueForProperty("close-popup", false))
                        dismissPopupView();
                }
            });

            // Perform post-action (if any)
            final String postAction = params.valueForProperty("post-action");
            // The post-action is again scheduled independently with a 10-unit delay and its own
            // "post-params" arguments.
            if (postAction != null) {
                final HashMap<String,Object> postParamsDict = params.paramsForProperty("post-params");
                final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamsDict);

                // Perform after a short delay
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        didFireAction(postAction, null, postParams);

                        // Close popup (if required)
                        if (postParams.boolValueForProperty("close-popup", false))
                            dismissPopupView();
                    }
                });
            }
        }
    }

    /**
     * This mirrors performScriptWhenForeground, but uses "script-when-background" and the
     * "form-when-background" gate.
     */
    protected void performScriptWhenBackground()
    {
        // Invoke 'script-when-background' (if any)
        final String scriptWhenBackground;
        final PapyrusTopSection sbmlTopSection = mSbmlView.getTopSection();
        {
            if (sbmlTopSection != null)
                scriptWhenBackground = sbmlTopSection.valueForProperty("script-when-background");
            else
                scriptWhenBackground = null;
        }

        if (scriptWhenBackground != null) {
            String formIdentifier;
            {
                if (sbmlTopSection != null)
                    formIdentifier = sbmlTopSection.valueForProperty("form-when-background");
                else
                    formIdentifier = null;
            }

            if (formIdentifier == null ||
                validateFormDataForIdentifier(formIdentifier)) {
                final HashMap<String, Object> formDataDict;
                if (formIdentifier != null)
                    formDataDict = getFormDataForIdentifier(formIdentifier);
                else
                    formDataDict = null;

                Runnable operation = new Runnable() {
                    @Override
                    public void run() {
                        performScript(scriptWhenBackground, formDataDict);
                    }
                };
                addOperation(operation);
            }
        }
    }

    /**
     * On the first build, a blank view with id "container" is stored and returned. On later
     * builds, the stored view takes the new view's frame, owner, delegate, autoresizing mask and
     * object, and is returned in its place; the fresh blank view is dropped. Other views pass
     * through unchanged.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper helper)
    {
        PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, object, helper);
        if (objectView instanceof PapyrusBlankView) {
            PapyrusBlankView blankView = (PapyrusBlankView) objectView;
            if ("container".equals(blankView.valueForProperty("id"))) {
                if (mContainerView != null) {
                    mContainerView.setFrame(blankView.getFrame());
                    mContainerView.setOwner(blankView.getOwner());
                    mContainerView.setDelegate(blankView.getDelegate());
                    mContainerView.setAutoresizingMask(blankView.getAutoresizingMask());
                    mContainerView.setObject(object, helper);

                    objectView = mContainerView;
                }
                else {
                    mContainerView = blankView;
                    // The kept container gets a generated Android view id once, on capture; reuse
                    // on later builds keeps that same id.
                    mContainerView.setId(View.generateViewId());
                }
            }
        }

        return objectView;
    }

    /**
     * Once set, this is never cleared in this class, so it outlives individual layout rebuilds.
     */
    private PapyrusBlankView mContainerView;

}
