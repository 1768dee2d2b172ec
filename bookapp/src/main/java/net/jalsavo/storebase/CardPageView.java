/*
 * A store card page that renders an SBML layout in an embedded PapyrusSbmlView and drives the
 * lifecycle of the objects that layout creates. setDisplayUnit picks the layout file through a
 * fallback search and starts loading it. The load runs in the background when the display unit is
 * transient or the owner asks for it. didAppear either activates the page at once or, while a
 * background load is still running, records the request in mRequestToAppear so that
 * sbmlViewDidFinishLoading can finish it. Form, object-view and back-press lookups combine the
 * superclass with the SBML view. Loaded, unloaded and touched hooks read actions and scripts from
 * the layout's top section.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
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
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CardPageView extends CardBaseView {

	/**
	 * Created in initSubviews, which registers this page as its delegate. release clears that
	 * delegate again.
	 */
	protected PapyrusSbmlView mSbmlView;
	/**
	 * Zero-based position of the page. Layouts see it one-based under the key NUMBER, so index 0
	 * becomes "1" and index 4 becomes "5".
	 */
	private int mIndex;
	/**
	 * Set false only when setDisplayUnit starts a background load, and set true in
	 * sbmlViewDidFinishLoading. didAppear reads it only when background loading is in use.
	 */
	protected boolean mLoadingDone;
    /**
     * True while an appearance is waiting for a background load. didSuspend and didResume leave
     * the objects alone then, because they have not been activated yet.
     */
    protected boolean mRequestToAppear;
	
	public CardPageView(Context context) {
		super(context);
	}
	
	public CardPageView(Context context, Rect frame) {
		super(context, frame);
    }
	
	@Override
    protected void initAttributes()
	{
        super.initAttributes();
        this.setBackgroundColor(Color.TRANSPARENT);
        // Android clips child views to this page's bounds, so layout objects cannot draw outside
        // the card.
        this.setClipChildren(true);
    }

	@Override
    protected void initSubviews()
	{
        super.initSubviews();
        // Starts with the page's bounds, and the autoresizing mask below keeps it matched to the
        // page when the page resizes.
        mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
        // flexible width | flexible height
        mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        mSbmlView.setDelegate(this);
        this.addView(mSbmlView);
    }
	
	public void setIndex(int value) {
		mIndex = value;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        // The superclass runs first. The resource-name search and needsBackgroundLoading below
        // read the unit and the owner back through getters.
        super.setDisplayUnit(displayUnit, catalog);
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        // Decided again on every setDisplayUnit call, because the outcome depends on the display
        // unit and the owner.
        mSbmlView.setUsesBackgroundLoading(this.needsBackgroundLoading());
        if (mSbmlView.usesBackgroundLoading()) {
            // Reset only for background loads. A synchronous load never makes didAppear wait, so
            // the flag does not matter there.
            mLoadingDone = false;
        }
        // Both the environment and the template variables carry NUMBER, so a layout can show the
        // page's one-based position.
        mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
    }
	
	@Override
    public boolean hasValidContents() {
        // Contents are valid once the load has produced a page. Before that, or if no page was
        // produced, this returns false.
        return mSbmlView.getPage() != null;
    }

    @Override
    public boolean needsBackgroundLoading()
    {
        // Compared by identity, so only the shared transient unit forces background loading. Any
        // other unit defers to the owner.
        if (this.getDisplayUnit() == DisplayUnit.getTransient()) {
            return true;
        }
        else {
            return this.getOwner().needsBackgroundLoading();
        }
    }
    
    @Override
    protected BKScriptContext loadScriptContext() {
        String resourceName = getScriptNameForDisplayUnit(this.getDisplayUnit());
        // getScriptNameForDisplayUnit always returns a name, even when its final default has not
        // been checked. A null path here means no such script exists, and the superclass context
        // is used instead.
        String resourcePath = this.getResourceLoader().getResourcePathWithName(resourceName);
        if (resourcePath != null) {
            return this.loadScriptContentsOfFile(resourcePath);
        }
        else {
            return super.loadScriptContext();
        }
    	
    }
	
	@Override 
    public void didAppear() {
        super.didAppear();
        // If the background load has not finished, the appearance is only recorded.
        // sbmlViewDidFinishLoading runs the same activation sequence later, if the page has not
        // disappeared in the meantime.
        if (mSbmlView.usesBackgroundLoading() && mLoadingDone == false) {
            mRequestToAppear = true;
        }
        else {
            // Order matters: objects are activated before slave views attach and status updates.
            // The loaded action and script run last, once everything is in place.
            mSbmlView.activateObjects();
            this.attachSlaveViews();
            this.scheduleToReloadSubviews();
            this.updateStatus();
            this.performActionWhenLoaded();
            this.performScriptWhenLoaded();
        }
    }

	@Override 
    public void didDisappear() {
        super.didDisappear();
        // The appearance was still deferred, so slave views were never attached and the loaded
        // hooks never ran. Only deactivation is needed, and no unload hooks fire.
        if (mSbmlView.usesBackgroundLoading() && mRequestToAppear) {
            mSbmlView.deactivateObjects();
        }
        else {
            mSbmlView.deactivateObjects();
            this.detachSlaveViews();
            this.cancelReloadingSubviews();
            this.performActionWhenUnloaded();
            this.performScriptWhenUnloaded();
        }
        // Cleared in both branches. A background load that finishes after the page has gone then
        // sets mLoadingDone without activating an off-screen page.
        mRequestToAppear = false;
        
    }
    
	@Override 
    public void didSuspend() {
        super.didSuspend();
        // Objects are suspended only if they were activated, that is, if no appearance is still
        // waiting on the load.
        if (mRequestToAppear == false) {
            mSbmlView.suspendObjects();
        }
    }

	@Override 
    public void didResume() {
        super.didResume();
        if (mRequestToAppear == false) {
            mSbmlView.resumeObjects();
        }
    }

	@Override
	public void discardCaches() {
		super.discardCaches();
		mSbmlView.discardCaches();
	}
    
    public void didAppearForOwner() {
    }

	@Override
    public void updateStatus() {
        // Also runs as part of the appear sequence, after activation, so the layout objects
        // refresh with the page's status.
        super.updateStatus();
        mSbmlView.updateObjects();
    }

	@Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        // The superclass takes precedence. The SBML view is asked only when the superclass has no
        // form under this identifier.
        HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) {
            formData = mSbmlView.getFormDataForIdentifier(identifier);
        }
        return formData;
    }

	@Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Both levels must accept the form. The SBML view is not consulted once the superclass
        // rejects it.
        if (super.validateFormDataForIdentifier(identifier) == false) {
            return false;
        }
        else {
            return mSbmlView.validateFormDataForIdentifier(identifier);
        }
    }

    @Override
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        // The superclass match wins when both levels know the identifier.
        PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) {
            objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        }
        return objectView;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
    {
        // Appends to the list the superclass returns, so the superclass's matches come first and
        // the SBML view's follow.
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForGroup(group);
        result.addAll(mSbmlView.getObjectViewsForGroup(group));
        return result;
    }

	@Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
    {
        ArrayList<PapyrusObjectView> result = super.getObjectViewsForOwner(owner);
        result.addAll(mSbmlView.getObjectViewsForOwner(owner));
        return result;
    }

	@Override
	public boolean handleBackPressed() {
		// Unlike the lookups above, the SBML view gets the first chance here. The superclass
		// handles back only when the layout declines it.
		if (mSbmlView.handleBackPressed()) {
			return true;
		}
		else {
			return super.handleBackPressed();
		}
	}
    
    /**
     * Each object with a view and a non-empty owner string is attached to its owner view. The
     * owner is looked up by identifier from the topmost store view. The special owner "self"
     * instead means this page's own owner. Owners that resolve to null are skipped.
     */
    protected void attachSlaveViews() {
        StoreBaseView topmostView = this.getTopmostStoreView();
        for (final PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                // The identifier lookup above still runs for "self", but its result is replaced
                // here.
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }
    
    /**
     * Mirrors attachSlaveViews with the same owner resolution, so each slave view is detached from
     * the owner it was attached to, as long as the identifiers still resolve the same way.
     */
    protected void detachSlaveViews() {
        StoreBaseView topmostView = this.getTopmostStoreView();
        for (final PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
                if (object.getOwner().equals("self")) {
                    ownerView = this.getOwner();
                }
                if (ownerView != null) {
                    ownerView.detachSlaveView(objectView);
                }
            }
        }
        
    }
    
    /**
     * Fires the top section's action-when-loaded, if one is set. Its parameters come from
     * params-when-loaded.
     */
    protected void performActionWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
        if (action != null) {
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-loaded");
            final PapyrusDataActionParams finalParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> p = finalParams.paramsForProperty("params");
            // Lifts each entry of the nested "params" map to a top-level property. For example
            // {"params": {"id": "42"}} adds id = "42". Every nested value must be a String for the
            // cast.
            for (String key : p.keySet()) {
                finalParams.setValueForProperty(key, (String)p.get(key));
            }
            final String finalAction = action;
            // The action is fired through BaseKit after a delay of 10, not inside this call.
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    CardPageView.this.didFireAction(finalAction, null, finalParams);
                }
            });
            // The post action and post script are issued here directly, not inside the delayed
            // block.
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Queues the top section's script-when-loaded as an operation. If form-when-loaded names a
     * form, the form must validate or the script is skipped. When it validates, the form data is
     * captured now and passed to performScript when the operation runs.
     */
    protected void performScriptWhenLoaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
        if (script != null) {
            String formKey = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
            if (formKey == null || this.validateFormDataForIdentifier(formKey)) {
                final String finalScript = script;
                final HashMap<String, Object> finalFormData = (formKey != null) ? this.getFormDataForIdentifier(formKey) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        CardPageView.this.performScript(finalScript, finalFormData);
                    }
                };
                this.addOperation(op);
            }
        }
    }

    /**
     * Same pattern as performActionWhenLoaded, using action-when-unloaded and
     * params-when-unloaded. It runs from didDisappear only when the page had fully appeared.
     */
    protected void performActionWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
        if (action != null) {
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-unloaded");
            final PapyrusDataActionParams finalParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> p = finalParams.paramsForProperty("params");
            for (String key : p.keySet()) {
                finalParams.setValueForProperty(key, (String)p.get(key));
            }
            final String finalAction = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    CardPageView.this.didFireAction(finalAction, null, finalParams);
                }
            });
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Same pattern as performScriptWhenLoaded, using script-when-unloaded and form-when-unloaded.
     */
    protected void performScriptWhenUnloaded() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
        if (script != null) {
            String formKey = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
            if (formKey == null || this.validateFormDataForIdentifier(formKey)) {
                final String finalScript = script;
                final HashMap<String, Object> finalFormData = (formKey != null) ? this.getFormDataForIdentifier(formKey) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        CardPageView.this.performScript(finalScript, finalFormData);
                    }
                };
                this.addOperation(op);
            }
        }
    }

    /**
     * Same pattern as performActionWhenLoaded, using action-when-touched and params-when-touched.
     * touchesEnded calls it on a single tap.
     */
    protected void performActionWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String action = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
        if (action != null) {
            HashMap<String, Object> params = topSection.paramsForProperty("params-when-touched");
            final PapyrusDataActionParams finalParams = new PapyrusDataActionParams(params);
            HashMap<String, Object> p = finalParams.paramsForProperty("params");
            for (String key : p.keySet()) {
                finalParams.setValueForProperty(key, (String)p.get(key));
            }
            final String finalAction = action;
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run() {
                    CardPageView.this.didFireAction(finalAction, null, finalParams);
                }
            });
            performPostActionForParams(finalParams, null);
            performPostScriptForParams(finalParams);
        }
    }

    /**
     * Same pattern as performScriptWhenLoaded, using script-when-touched and form-when-touched.
     */
    protected void performScriptWhenTouched() {
        PapyrusTopSection topSection = mSbmlView.getTopSection();
        String script = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
        if (script != null) {
            String formKey = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
            if (formKey == null || this.validateFormDataForIdentifier(formKey)) {
                final String finalScript = script;
                final HashMap<String, Object> finalFormData = (formKey != null) ? this.getFormDataForIdentifier(formKey) : null;
                Runnable op = new Runnable() {
                    @Override
                    public void run() {
                        CardPageView.this.performScript(finalScript, finalFormData);
                    }
                };
                this.addOperation(op);
            }
        }
    }
    
    /**
     * Returns the first candidate layout that the resource loader can resolve. Candidates come
     * from the display unit (only if it has its own SBML), then the category unit's identifier,
     * then category_ plus the owner name (only if a category exists), then card_ plus the owner
     * name, then card_default. Each step tries the template variant before the plain one. For
     * example, with owner name "news", no category and template "wide", it tries
     * card_news_wide_cell.sbml, card_news_cell.sbml and card_default_wide_cell.sbml, and otherwise
     * returns card_default_cell.sbml unchecked.
     */
    protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resLoader = this.getResourceLoader();
        // The owner's alternate name, when set, replaces its name in every name-based candidate.
        String name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();
        DisplayUnit categoryUnit = this.getOwner().getCategory();
        // The template comes from the "template" key of the display unit's data. Without a unit
        // there is no template, and only the plain variants are tried.
        String template = (displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            if (template != null) {
                String resourceName = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            String resourceName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    String resourceName = String.format("%s_%s_cell.sbml", categoryUnit.getIdentifier(), template);
                    if (resLoader.getResourcePathWithName(resourceName) != null) {
                        return resourceName;
                    }
                }
                String resourceName = String.format("%s_cell.sbml", categoryUnit.getIdentifier());
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            if (template != null) {
                // The category_ candidates use the owner's name, not the category's identifier.
                String resourceName = String.format("category_%s_%s_cell.sbml", name, template);
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            String resourceName = String.format("category_%s_cell.sbml", name);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        if (template != null) {
            String resourceName = String.format("card_%s_%s_cell.sbml", name, template);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        String resourceName = String.format("card_%s_cell.sbml", name);
        if (resLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        if (template != null) {
            resourceName = String.format("card_default_%s_cell.sbml", template);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        return "card_default_cell.sbml";
    }

    /**
     * Follows the same search order as getSbmlNameForDisplayUnit, with .js names. Whether the
     * display unit or category is searched still depends on hasOwnSbml. The final default is
     * returned without a check, so loadScriptContext resolves its path itself.
     */
    protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        PapyrusResourceLoader resLoader = this.getResourceLoader();
        String name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName() : this.getOwner().getName();
        DisplayUnit categoryUnit = this.getOwner().getCategory();
        String template = (displayUnit != null) ? BKHashMap.getStringForKey(displayUnit.getDataDict(), "template") : null;
        if (displayUnit != null && displayUnit.hasOwnSbml()) {
            if (template != null) {
                String resourceName = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            String resourceName = String.format("%s_cell.js", displayUnit.getIdentifier());
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        if (categoryUnit != null) {
            if (categoryUnit.hasOwnSbml()) {
                if (template != null) {
                    String resourceName = String.format("%s_%s_cell.js", categoryUnit.getIdentifier(), template);
                    if (resLoader.getResourcePathWithName(resourceName) != null) {
                        return resourceName;
                    }
                }
                String resourceName = String.format("%s_cell.js", categoryUnit.getIdentifier());
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            if (template != null) {
                String resourceName = String.format("category_%s_%s_cell.js", name, template);
                if (resLoader.getResourcePathWithName(resourceName) != null) {
                    return resourceName;
                }
            }
            String resourceName = String.format("category_%s_cell.js", name);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        if (template != null) {
            String resourceName = String.format("card_%s_%s_cell.js", name, template);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        String resourceName = String.format("card_%s_cell.js", name);
        if (resLoader.getResourcePathWithName(resourceName) != null) {
            return resourceName;
        }
        if (template != null) {
            resourceName = String.format("card_default_%s_cell.js", template);
            if (resLoader.getResourcePathWithName(resourceName) != null) {
                return resourceName;
            }
        }
        return "card_default_cell.js";
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> dict = super.getTemplateVariables();
        // Adds the one-based page number to whatever the superclass supplies.
        dict.put("NUMBER", String.valueOf(mIndex+1));
        return dict;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> result = super.getEnvironment();
        // Gives the script environment the same one-based NUMBER as the template variables, so
        // layout and script agree on the page number.
        result.put("NUMBER", String.format("%d", (mIndex + 1)));
        return result;
    }
    
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        // Completes an appearance deferred in didAppear while the background load ran, then marks
        // loading done so a later didAppear activates directly.
        if (mRequestToAppear) {
            // Same activation sequence as the immediate branch of didAppear, run here once the
            // deferred load is ready.
            mSbmlView.activateObjects();
            this.attachSlaveViews();
            this.scheduleToReloadSubviews();
            this.updateStatus();
            this.performActionWhenLoaded();
            this.performScriptWhenLoaded();
        }
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        
        // Only a single tap fires the touched action and script. The superclass gets every
        // touch-end afterwards, taps or not.
        if (this.isSingleTapUp(touch)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }
        super.touchesEnded(touch);
    }

    @Override
	public void release() {
		super.release();
		// The delegate is cleared before the SBML view is released, so the view no longer refers
		// back to this page.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
    
}
