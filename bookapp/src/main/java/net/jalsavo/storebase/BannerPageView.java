/*
 * Shows a banner whose content comes from an SBML layout file and an optional script, each picked
 * through a chain of fallback resource names built from the display unit, the owner's category and
 * the owner's name. Loading may run in the background. If the view appears before loading ends,
 * mRequestToAppear records that, and sbmlViewDidFinishLoading later runs the same activation
 * sequence as didAppear. On load, unload and single tap, actions and scripts declared in the
 * page's top section are fired. Form-data and object-view lookups check the base class first and
 * then the embedded SBML view.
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

public class BannerPageView extends BannerBaseView {
	/**
	 * Set to false when a background load starts in setDisplayUnit and to true in
	 * sbmlViewDidFinishLoading. didAppear reads it only when background loading is on.
	 */
	protected boolean mLoadingDone;
	/**
	 * True while an appearance is waiting for a background load to finish. It is cleared by
	 * didDisappear and by sbmlViewDidFinishLoading, and it also blocks suspend and resume of the
	 * SBML objects.
	 */
	protected boolean mRequestToAppear;
	
	/**
	 * Child view that renders the SBML page. It is created in initSubviews and released in
	 * release.
	 */
	protected PapyrusSbmlView mSbmlView;

/**
 * Constructor
 */
public BannerPageView(Context context) {
	super(context);
}

public BannerPageView(Context context, Rect frame) {
	super(context, frame);
}

protected void initAttributes() {
	super.initAttributes();
	
	this.setBackgroundColor(Color.TRANSPARENT);
}

protected void initSubviews() {
	super.initSubviews();
	
	// Sized to this view's bounds, with a flexible-size mask so it follows later resizes. Setting
	// this view as its delegate routes sbmlViewDidFinishLoading back here.
	mSbmlView = new PapyrusSbmlView(this.getContext(), this.getBounds());
	mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
	mSbmlView.setBackgroundColor(Color.TRANSPARENT);
	mSbmlView.setDelegate(this);
	this.addView(mSbmlView);
}

/**
 * Set Display Unit
 */
public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
	super.setDisplayUnit(displayUnit, catalog);
	
	String sbmlName;
	
	// Always yields a name, because the fallback chain ends at banner_default_cell.sbml.
	sbmlName = this.getSbmlNameForDisplayUnit(displayUnit);

	// The background mode must be set before loadContentsOfFileNamed, because that call reads it.
	mSbmlView.setUsesBackgroundLoading(this.needsBackgroundLoading());
	
	if (mSbmlView.usesBackgroundLoading()) {
		// Reset only for background loads, so didAppear defers until sbmlViewDidFinishLoading sets
		// it back to true.
		mLoadingDone = false;
	}
	
	mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
}

/**
 * Has Valid Contents
 */
public boolean hasValidContents() {
	// False until the SBML view holds a page, for example while a background load is still
	// running.
	return (mSbmlView.getPage() != null);
}

/**
 * Needs Background Loading
 */
public boolean needsBackgroundLoading() {
	// Compared by identity with the shared transient unit; that unit always loads in the
	// background, and otherwise the owner decides.
	if (this.getDisplayUnit() == DisplayUnit.getTransient()) {
		return true;
	}
	else {
		return this.getOwner().needsBackgroundLoading();
	}
}

/**
 * Load Script Context
 */
protected BKScriptContext loadScriptContext() {
	String scriptName;
	String filePath;
	
	scriptName = this.getScriptNameForDisplayUnit(this.getDisplayUnit());
	// The script name comes from the same fallback chain as the SBML name, with .js instead of
	// .sbml. A null path means even the chosen name has no resource, so the base class supplies
	// the script context.
	filePath = this.getResourceLoader().getResourcePathWithName(scriptName);
	
	if (filePath != null) {
		return this.loadScriptContentsOfFile(filePath);
	}
	else {
		return super.loadScriptContext();
	}
}

/**
 * Did Appear
 */
public void didAppear() {
	super.didAppear();
	
	// If the background load has not finished, the appearance is only recorded;
	// sbmlViewDidFinishLoading replays the else branch once loading completes.
	if (mSbmlView.usesBackgroundLoading() && !mLoadingDone) {
		mRequestToAppear = true;
	}
	else {
		// Objects are activated before slave views attach and before the load action and script
		// run, so those steps see live objects.
		mSbmlView.activateObjects();
		this.attachSlaveViews();
		this.scheduleToReloadSubviews();
		this.updateStatus();
		
		this.performActionWhenLoaded();
		this.performScriptWhenLoaded();
	}
}

/**
 * Did Disappear
 */
public void didDisappear() {
	super.didDisappear();
	
	// When the appearance was still pending, the attach and load steps never ran, so only
	// deactivation is needed and the unload action and script are skipped.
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
	
	// Cleared in both branches, so a load that finishes after the view has disappeared does not
	// activate it.
	mRequestToAppear = false;
}

/**
 * Did Suspend
 */
public void didSuspend() {
	super.didSuspend();
	
	// While an appearance is pending the objects were never activated, so they are neither
	// suspended here nor resumed in didResume.
	if (mRequestToAppear == false) {
		mSbmlView.suspendObjects();
	}
}

/**
 * Did Resume
 */
public void didResume() {
	super.didResume();
	
	if (mRequestToAppear == false) {
		mSbmlView.resumeObjects();
	}
}

/**
 * Discard Caches
 */
public void discardCaches() {
	super.discardCaches();
	// Also drops the SBML view's own caches, on top of whatever the base class discards.
	mSbmlView.discardCaches();
}

/**
 * Did Appear (by Owner)
 */
public void didAppearForOwner() {
	// nop
}

/**
 * Update Status
 */
public void updateStatus() {
	super.updateStatus();
	
	// Runs after the base update; it is also called during the appear sequence, after slave views
	// attach.
	mSbmlView.updateObjects();
}

/**
 * Get Form Data for Identifier
 */
public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
	HashMap<String, Object> formData;
	
	// The SBML view is asked only when the base class returns null. The result is null only when
	// neither has form data for the identifier.
	if (((formData = super.getFormDataForIdentifier(identifier)) == null) &&
		((formData = mSbmlView.getFormDataForIdentifier(identifier)) == null)) {
		
		return null;
	}
	
	return formData;
}

/**
 * Validate Form Data for Identifier
 */
public boolean validateFormDataForIdentifier(String identifier) {
	// Both validations must pass. The SBML view is not asked when the base class already fails.
	if (super.validateFormDataForIdentifier(identifier) == false) {
		return false;
	}
	
	return mSbmlView.validateFormDataForIdentifier(identifier);
}

/**
 * Get Object View for Identifier
 */
public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
	PapyrusObjectView objectView;
	
	// Same order as form data: the base class first, then the SBML view, and null only when both
	// miss.
	if (((objectView = super.getObjectViewForIdentifier(identifier)) == null) &&
		((objectView = mSbmlView.getObjectViewForIdentifier(identifier)) == null)) {

		return null;
	}
	
	return objectView;
}

/**
 * Get Object Views for Group
 */
public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
	ArrayList<PapyrusObjectView> objectViews;
	
	// Appends the SBML view's matches to the list the base class returns, so base views come
	// first. That list must be non-null and modifiable.
	objectViews = super.getObjectViewsForGroup(group);
	objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
	
 	return objectViews;
}

/**
 * Get Object Views for Owner
 */
public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
	ArrayList<PapyrusObjectView> objectViews;
	
	objectViews = super.getObjectViewsForOwner(owner);
	// Same merge as for groups: base-class views first, then the SBML view's views for this owner.
	objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
	
 	return objectViews;
}

/**
 * Handle Back Pressed
 */
public boolean handleBackPressed() {
	// The SBML view gets the first chance to consume the back press; the base class handles it
	// only when the SBML view declines.
	if (mSbmlView.handleBackPressed()) {
		return true;
	}
	
	return super.handleBackPressed();
}

/**
 * Attach Slave Views
 */
protected void attachSlaveViews() {
	ArrayList<PapyrusObject> objects;
	PapyrusObjectView objectView;
	PapyrusObjectView ownerView;
	StoreBaseView storeBaseView;
	
	// Owners are looked up from the topmost store view, so an SBML object can attach to a matching
	// view anywhere under it.
	storeBaseView = this.getTopmostStoreView();
	// safeArray keeps the loop valid when the SBML view has no object list.
	objects = BKArrayList.safeArray(mSbmlView.getObjects());
	
	for (PapyrusObject object : objects) {
		objectView = (PapyrusObjectView)object.getView();
		
		// Objects with no view, or with an empty owner string, have nothing to attach to.
		if ((objectView == null) || (object.getOwner().length() == 0)) {
			continue;
		}
		
		ownerView = storeBaseView.getObjectViewForIdentifier(object.getOwner());
		
		// The owner value "self" overrides the lookup result and means this banner's own owner,
		// cast to an object view.
		if (object.getOwner().equals("self")) {
			ownerView = (PapyrusObjectView)this.getOwner();
		}
		
		if (ownerView != null) {
			ownerView.attachSlaveView(objectView);
		}
	}
}

/**
 * Detach Slave Views
 */
protected void detachSlaveViews() {
	ArrayList<PapyrusObject> objects;
	PapyrusObjectView objectView;
	PapyrusObjectView ownerView;
	StoreBaseView storeBaseView;
	
	// Resolves owners exactly as attachSlaveViews does, so each slave is detached from the same
	// owner view it was attached to, as long as the lookup still finds it.
	storeBaseView = this.getTopmostStoreView();
	objects = BKArrayList.safeArray(mSbmlView.getObjects());
	
	for (PapyrusObject object : objects) {
		objectView = (PapyrusObjectView)object.getView();
		
		if ((objectView == null) || (object.getOwner().length() == 0)) {
			continue;
		}
		
		ownerView = storeBaseView.getObjectViewForIdentifier(object.getOwner());
		
		if (object.getOwner().equals("self")) {
			ownerView = (PapyrusObjectView)this.getOwner();
		}
		
		if (ownerView != null) {
			ownerView.detachSlaveView(objectView);
		}
	}
}

/**
 * Perform Action When Loaded
 */
protected void performActionWhenLoaded() {
	final String action;
	final PapyrusDataActionParams params;
	PapyrusTopSection topSection;
	HashMap<String, Object> dictValue;
	
	// Nothing happens when there is no top section or when it lacks action-when-loaded.
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		action = topSection.valueForProperty("action-when-loaded");
	}
	else {
		action = null;
	}
	
	if (action != null) {
		// The params object is built from params-when-loaded. Each entry of its nested "params"
		// dictionary is then copied in as a property, so that dictionary must be non-null and its
		// values must be strings.
		dictValue = topSection.paramsForProperty("params-when-loaded");
		params = new PapyrusDataActionParams(dictValue);
		
		dictValue = params.paramsForProperty("params");
		
		for (String key : dictValue.keySet()) {
			params.setValueForProperty(key, (String)dictValue.get(key));
		}

		// The action is fired on a short delayed block, while the post-action and post-script
		// calls below run immediately, ahead of it.
		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			public void run() {
				didFireAction(action, null, params);
			}
		});
		
		this.performPostActionForParams(params, null);
		this.performPostScriptForParams(params);
	}
}

/**
 * Perform Script When Loaded
 */
protected void performScriptWhenLoaded() {
	final String script;
	final HashMap<String, Object> scriptFormData;
	PapyrusTopSection topSection;
	String formIdentifier;
	
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		script = topSection.valueForProperty("script-when-loaded");
	}
	else {
		script = null;
	}
	
	// Without script-when-loaded there is nothing to run, and the form is never checked.
	if (script == null) {
		return;
	}
	
	formIdentifier = null;
	
	if (topSection != null) {
		formIdentifier = topSection.valueForProperty("form-when-loaded");
	}
	
	// If form-when-loaded names a form, the form must validate before the script runs, and its
	// data is passed along. For example, a form that fails validation returns here and the script
	// is skipped. With no form named, the script receives null.
	if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier)) {
		if (formIdentifier != null) {
			scriptFormData = this.getFormDataForIdentifier(formIdentifier);
		}
		else {
			scriptFormData = null;
		}
	}
	else {
		return;
	}

	Runnable operation = new Runnable() {
		public void run() {
			performScript(script, scriptFormData);
		}
	};
	
	// The script is queued through addOperation instead of running inside the appear sequence.
	this.addOperation(operation);
}

/**
 * Perform Action When Unloaded
 */
protected void performActionWhenUnloaded() {
	final String action;
	final PapyrusDataActionParams params;
	PapyrusTopSection topSection;
	HashMap<String, Object> dictValue;
	
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		action = topSection.valueForProperty("action-when-unloaded");
	}
	else {
		action = null;
	}
	
	if (action != null) {
		// Same flow as the load action, but with action-when-unloaded and params-when-unloaded; it
		// runs during didDisappear.
		dictValue = topSection.paramsForProperty("params-when-unloaded");
		params = new PapyrusDataActionParams(dictValue);
		
		dictValue = params.paramsForProperty("params");
		
		for (String key : dictValue.keySet()) {
			params.setValueForProperty(key, (String)dictValue.get(key));
		}

		// Fired after a delay, as on load; the post-action and post-script calls below run first.
		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			public void run() {
				didFireAction(action, null, params);
			}
		});
		
		this.performPostActionForParams(params, null);
		this.performPostScriptForParams(params);
	}
}

/**
 * Perform Script When Unloaded
 */
protected void performScriptWhenUnloaded() {
	final String script;
	final HashMap<String, Object> scriptFormData;
	PapyrusTopSection topSection;
	String formIdentifier;
	
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		script = topSection.valueForProperty("script-when-unloaded");
	}
	else {
		script = null;
	}
	
	if (script == null) {
		return;
	}
	
	formIdentifier = null;
	
	if (topSection != null) {
		// Uses form-when-unloaded with the same rule: a named form that fails validation cancels
		// the unload script.
		formIdentifier = topSection.valueForProperty("form-when-unloaded");
	}
	
	if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier)) {
		if (formIdentifier != null) {
			scriptFormData = this.getFormDataForIdentifier(formIdentifier);
		}
		else {
			scriptFormData = null;
		}
	}
	else {
		return;
	}

	Runnable operation = new Runnable() {
		public void run() {
			performScript(script, scriptFormData);
		}
	};
	
	this.addOperation(operation);
}

/**
 * Perform Action When Touched
 */
protected void performActionWhenTouched() {
	final String action;
	final PapyrusDataActionParams params;
	PapyrusTopSection topSection;
	HashMap<String, Object> dictValue;
	
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		action = topSection.valueForProperty("action-when-touched");
	}
	else {
		action = null;
	}
	
	if (action != null) {
		// Uses the -when-touched properties; it is reached only from a single tap in touchesEnded.
		dictValue = topSection.paramsForProperty("params-when-touched");
		params = new PapyrusDataActionParams(dictValue);
		
		dictValue = params.paramsForProperty("params");
		
		for (String key : dictValue.keySet()) {
			params.setValueForProperty(key, (String)dictValue.get(key));
		}
		
		// Delayed the same way as the load and unload actions.
		BaseKit.performBlockAfterDelay(10L, new Runnable() {
			public void run() {
				didFireAction(action, null, params);
			}
		});

		this.performPostActionForParams(params, null);
		this.performPostScriptForParams(params);
	}
}

/**
 * Perform Script When Touched
 */
protected void performScriptWhenTouched() {
	final String script;
	final HashMap<String, Object> scriptFormData;
	PapyrusTopSection topSection;
	String formIdentifier;
	
	topSection = mSbmlView.getTopSection();
	
	if (topSection != null) {
		script = topSection.valueForProperty("script-when-touched");
	}
	else {
		script = null;
	}
	
	if (script == null) {
		return;
	}
	
	formIdentifier = null;
	
	if (topSection != null) {
		// Uses form-when-touched: validation failure cancels the tap script, and an absent form
		// passes null data.
		formIdentifier = topSection.valueForProperty("form-when-touched");
	}

	if ((formIdentifier == null) || this.validateFormDataForIdentifier(formIdentifier)) {
		if (formIdentifier != null) {
			scriptFormData = this.getFormDataForIdentifier(formIdentifier);
		}
		else {
			scriptFormData = null;
		}
	}
	else {
		return;
	}

	Runnable operation = new Runnable() {
		public void run() {
			performScript(script, scriptFormData);
		}
	};
	
	this.addOperation(operation);
}

/**
 * Get SBML Name for Display Unit
 */
protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
	PapyrusResourceLoader resourceLoader;
	DisplayUnit category;
	String name;
	String template;
	String sbmlName;
	String sbmlPath;
	
	resourceLoader = this.getResourceLoader();
	// Fallback order: the display unit's own files, then the category's own files, then
	// category_<name> files (tried whenever a category exists), then banner_<name> files, then
	// banner_default files. At each level the template variant is tried before the plain name.
	// Example: owner name "news", template "wide", no category, unit without its own SBML gives
	// banner_news_wide_cell.sbml, banner_news_cell.sbml, banner_default_wide_cell.sbml, then
	// banner_default_cell.sbml.
	category = this.getOwner().getCategory();
	// The owner's alternate name, when set, replaces its name in every category_ and banner_
	// pattern.
	name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName(): this.getOwner().getName();
	
	template = null;
	
	if (displayUnit != null) {
		// Read from the unit's data dictionary. When it is absent or there is no unit, template
		// stays null and every template variant is skipped.
		template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
	}
	
	// Banner-Specific Display Unit Configuration
	if ((displayUnit != null) && displayUnit.hasOwnSbml()) {
		// Unit-specific names are built from the unit identifier and are tried only when the unit
		// reports its own SBML.
		if (template != null) {
			sbmlName = String.format("%s_%s_cell.sbml", displayUnit.getIdentifier(), template);
			sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
			
			if (sbmlPath != null) {
				return sbmlName;
			}
		}
		
		sbmlName = String.format("%s_cell.sbml", displayUnit.getIdentifier());
		sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
		
		if (sbmlPath != null) {
			return sbmlName;
		}
	}
	
	// Category-Specific Display Unit Configuration
	if (category != null) {
		if (category.hasOwnSbml()) {
			if (template != null) {
				sbmlName = String.format("%s_%s_cell.sbml", category.getIdentifier(), template);
				sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
				
				if (sbmlPath != null) {
					return sbmlName;
				}
			}
			
			sbmlName = String.format("%s_cell.sbml", category.getIdentifier());
			sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
			
			if (sbmlPath != null) {
				return sbmlName;
			}
		}
		
		// These names use the owner name, not the category identifier, and they are tried even
		// when the category has no SBML of its own.
		if (template != null) {
			sbmlName = String.format("category_%s_%s_cell.sbml", name, template);
			sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
			
			if (sbmlPath != null) {
				return sbmlName;
			}
		}
		
		sbmlName = String.format("category_%s_cell.sbml", name);
		sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
		
		if (sbmlPath != null) {
			return sbmlName;
		}
	}
	
	if (template != null) {
		sbmlName = String.format("banner_%s_%s_cell.sbml", name, template);
		sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
		
		if (sbmlPath != null) {
			return sbmlName;
		}
	}
	
	sbmlName = String.format("banner_%s_cell.sbml", name);
	sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
	
	if (sbmlPath != null) {
		return sbmlName;
	}
	else {
		if (template != null) {
			sbmlName = String.format("banner_default_%s_cell.sbml", template);
			sbmlPath = resourceLoader.getResourcePathWithName(sbmlName);
			
			if (sbmlPath != null) {
				return sbmlName;
			}
		}
		
		// The final default is returned without checking that the resource exists.
		return "banner_default_cell.sbml";
	}
}

/**
 * Get Script Name for Display Unit
 */
protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
	// Mirrors getSbmlNameForDisplayUnit step for step with .js names. Its unchecked final default
	// is why loadScriptContext verifies the path.
	PapyrusResourceLoader resourceLoader;
	DisplayUnit category;
	String name;
	String template;
	String scriptName;
	String scriptPath;
	
	resourceLoader = this.getResourceLoader();
	category = this.getOwner().getCategory();
	name = (this.getOwner().getAlternateName() != null) ? this.getOwner().getAlternateName(): this.getOwner().getName();
	
	template = null;
	
	if (displayUnit != null) {
		template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
	}
	
	// Banner-Specific Display Unit Configuration
	if ((displayUnit != null) && displayUnit.hasOwnSbml()) {
		if (template != null) {
			scriptName = String.format("%s_%s_cell.js", displayUnit.getIdentifier(), template);
			scriptPath = resourceLoader.getResourcePathWithName(scriptName);
			
			if (scriptPath != null) {
				return scriptName;
			}
		}
		
		scriptName = String.format("%s_cell.js", displayUnit.getIdentifier());
		scriptPath = resourceLoader.getResourcePathWithName(scriptName);
		
		if (scriptPath != null) {
			return scriptName;
		}
	}
	
	// Category-Specific Display Unit Configuration
	if (category != null) {
		if (category.hasOwnSbml()) {
			if (template != null) {
				scriptName = String.format("%s_%s_cell.js", category.getIdentifier(), template);
				scriptPath = resourceLoader.getResourcePathWithName(scriptName);
				
				if (scriptPath != null) {
					return scriptName;
				}
			}
			
			scriptName = String.format("%s_cell.js", category.getIdentifier());
			scriptPath = resourceLoader.getResourcePathWithName(scriptName);
			
			if (scriptPath != null) {
				return scriptName;
			}
		}
		
		if (template != null) {
			scriptName = String.format("category_%s_%s_cell.js", name, template);
			scriptPath = resourceLoader.getResourcePathWithName(scriptName);
			
			if (scriptPath != null) {
				return scriptName;
			}
		}
		
		scriptName = String.format("category_%s_cell.js", name);
		scriptPath = resourceLoader.getResourcePathWithName(scriptName);
		
		if (scriptPath != null) {
			return scriptName;
		}
	}
	
	if (template != null) {
		scriptName = String.format("banner_%s_%s_cell.js", name, template);
		scriptPath = resourceLoader.getResourcePathWithName(scriptName);
		
		if (scriptPath != null) {
			return scriptName;
		}
	}
	
	scriptName = String.format("banner_%s_cell.js", name);
	scriptPath = resourceLoader.getResourcePathWithName(scriptName);
	
	if (scriptPath != null) {
		return scriptName;
	}
	else {
		if (template != null) {
			scriptName = String.format("banner_default_%s_cell.js", template);
			scriptPath = resourceLoader.getResourcePathWithName(scriptName);
			
			if (scriptPath != null) {
				return scriptName;
			}
		}
		
		return "banner_default_cell.js";
	}
}

/**
 * Papyrus Sbml View Delegate
 */
public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
	// Runs when the SBML view finishes loading. If didAppear arrived earlier, the appear sequence
	// it deferred runs now, in the same order.
	super.sbmlViewDidFinishLoading(sbmlView);
	
	if (mRequestToAppear) {
		mSbmlView.activateObjects();
		this.attachSlaveViews();
		this.scheduleToReloadSubviews();
		this.updateStatus();
		
		this.performActionWhenLoaded();
		this.performScriptWhenLoaded();
	}
	
	mRequestToAppear = false;
	// Set in every case, so a didAppear that comes later runs at once instead of deferring.
	mLoadingDone = true;
}

/**
 * Touch Event
 */
public void touchesEnded(MotionEvent touch) {
	// Only a single tap triggers the touch action and script; the base class receives every touch
	// end either way.
	if (this.isSingleTapUp(touch)) {
		this.performActionWhenTouched();
		this.performScriptWhenTouched();
	}
	
	super.touchesEnded(touch);
}

/**
 * Release
 */
public void release() {
	super.release();
	
	// The delegate is cleared before the SBML view is released, so it keeps no reference back to
	// this banner.
	mSbmlView.setDelegate(null);
	mSbmlView.release();
}

}
