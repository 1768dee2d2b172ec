/*
 * Shows a store catalog's navigation bar by loading an SBML layout into an embedded
 * PapyrusSbmlView that fills this view. The catalog and category setters wrap the auxiliary data
 * of the chosen catalog, subcatalog or category in a "__CATALOG__" display unit and hand it to the
 * superclass. They then record the subcatalog and category, which decide the SBML and script file
 * names, the template variables and the environment used for loading. Lifecycle callbacks are
 * forwarded to the SBML view, and its owned objects are attached to master views found through the
 * topmost store view. Top-section properties of the loaded SBML trigger actions and scripts on
 * load, unload and single tap.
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
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreCatalogNavibarView extends StoreNavibarBaseView {
	/**
	 * Child view that holds the loaded navibar content. It is created in initSubviews and used by
	 * nearly every other method, so it must exist before any setter or lifecycle call.
	 */
	protected PapyrusSbmlView mSbmlView;
	/**
	 * Subcatalog key for the current selection, or null. It is read when choosing file names,
	 * template variables and environment entries.
	 */
	private String mSubcatalog;
	/**
	 * Category shown in the bar, or null when a catalog or subcatalog is shown. When set, it takes
	 * precedence over the subcatalog both for auxiliary data and for file lookup.
	 */
	private DisplayUnit mCategory;
	/**
	 * When true, the setters still record the catalog, subcatalog and category but skip loading
	 * the SBML file.
	 */
	private boolean mAvoidsUpdating;
	
	public StoreCatalogNavibarView(Context context) {
		super(context);
	}
	
	public StoreCatalogNavibarView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public StoreCatalogNavibarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StoreCatalogNavibarView(Context context, AttributeSet attrs, int defStyle) {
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
		
		// Sized to this view's bounds; the flexible-size mask keeps it matching this view when
		// this view resizes.
		mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
		mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		// This view acts as the SBML view's delegate; release clears the delegate again.
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}
	
	@Override
	public Size getSizeThatFits() {
		// The bar's preferred size is whatever the loaded SBML content needs.
		return mSbmlView.getSizeThatFits();
	}
	
	public void setAvoidsUpdating(boolean avoidsUpdating) {
		mAvoidsUpdating = avoidsUpdating;
	}
		
	public boolean avoidsUpdating() {
		return mAvoidsUpdating;
	}
	
	public void setCatalog(StoreCatalog catalog) {
		// With a null catalog, no auxiliary lookup is done and the display unit gets an empty data
		// dict and a null identifier.
		DisplayUnit auxiliary = (catalog != null ? getAuxiliaryForCategoryOfCatalog(catalog, null, null): null);
		HashMap<String, Object> dataDict = (auxiliary != null ? auxiliary.getDataDict(): new HashMap<String, Object>());
		DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", (catalog != null ? catalog.getIdentifier(): null), dataDict);
		super.setDisplayUnit(displayUnit, catalog);
		
		// Both fields are reset before the file name is chosen, because getSbmlNameForDisplayUnit,
		// getEnvironment and getTemplateVariables read them.
		mSubcatalog = null;
		mCategory = null;
		
		if (catalog != null && !mAvoidsUpdating) {
			String fileName = getSbmlNameForDisplayUnit(displayUnit);
			mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * Expects a non-null catalog, since its identifier and subcatalog display unit are read
	 * unconditionally.
	 */
	public void setCatalog(StoreCatalog catalog, String subcatalog) {
		DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, null);
		HashMap<String, Object> dataDict = (auxiliary != null ? auxiliary.getDataDict(): new HashMap<String, Object>());
		DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
		super.setDisplayUnit(displayUnit, catalog);
		
		// The fields are assigned before loading, so the subcatalog-specific file names and the
		// SUBCATALOG variable are used.
		mSubcatalog = subcatalog;
		mCategory = null;
		
		if (catalog != null && !mAvoidsUpdating) {
			String fileName = getSbmlNameForDisplayUnit(displayUnit);
			mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * The category's own data dict becomes the display unit's data; the catalog is used only for
	 * its identifier and passed on to the superclass.
	 */
	public void setCategory(DisplayUnit category, StoreCatalog catalog) {
		DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, null, category);
		HashMap<String, Object> dataDict = (auxiliary != null ? auxiliary.getDataDict(): new HashMap<String, Object>());
		DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
		super.setDisplayUnit(displayUnit, catalog);
		
		mSubcatalog = null;
		mCategory = category;
		
		if (catalog != null && !mAvoidsUpdating) {
			String fileName = getSbmlNameForDisplayUnit(displayUnit);
			mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
		}
	}
	
	/**
	 * With both a category and a subcatalog, the category still supplies the data, but the
	 * subcatalog still affects file lookup and adds SUBCATALOG to the variables.
	 */
	public void setCategory(DisplayUnit category, StoreCatalog catalog, String subcatalog) {
		DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(catalog, subcatalog, category);
		HashMap<String, Object> dataDict = (auxiliary != null ? auxiliary.getDataDict(): new HashMap<String, Object>());
		DisplayUnit displayUnit = new DisplayUnit("__CATALOG__", "catalog", catalog.getIdentifier(), dataDict);
		super.setDisplayUnit(displayUnit, catalog);
		
		mSubcatalog = subcatalog;
		mCategory = category;
		
		if (catalog != null && !mAvoidsUpdating) {
			String fileName = getSbmlNameForDisplayUnit(displayUnit);
			mSbmlView.loadContentsOfFileNamed(fileName, getEnvironment(), getTemplateVariables());
		}
	}
	
	@Override
	protected BKScriptContext loadScriptContext() {
		// Uses the same fallback chain as the SBML lookup, with .js files. If no file on that
		// chain exists, including the final catalog_navibar.js, the superclass script context is
		// used.
		String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
		String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
		if (scriptPath != null)  {
			return loadScriptContentsOfFile(scriptPath);
		} else {
			return super.loadScriptContext();
		}
	}
	
	@Override
	public void setTouchResponder(BKTouchResponder touchResponder) {
		// Touch handling is passed straight to the SBML view rather than to the superclass.
		mSbmlView.setTouchResponder(touchResponder);
	}
	
	@Override
	public void didAppear() {
		super.didAppear();
		
		// Objects are activated before slave views are attached and status is updated, so the
		// load-time action and script run against content that is already active and wired.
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
		
		// Follows the reverse of didAppear: deactivate, detach, cancel pending reloads, then run
		// the unload action and script.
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
		
		mSbmlView.updateObjects();
	}
	
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		// Form data from the superclass wins; the SBML view is asked only when the superclass
		// returns null.
		HashMap<String, Object> object = super.getFormDataForIdentifier(identifier);
		if (object == null) {
			object = mSbmlView.getFormDataForIdentifier(identifier);
		}
		return object;
	}
	
	@Override
	public boolean validateFormDataForIdentifier(String identifier) {
		// Both the superclass and the SBML view must accept the form; the SBML view is not asked
		// if the superclass rejects it.
		if (!super.validateFormDataForIdentifier(identifier))
			return false;
		
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}
	
	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		// Same precedence as form data: superclass first, then the SBML view's objects.
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if (objectView == null) {
			objectView = mSbmlView.getObjectViewForIdentifier(identifier);
		}
		return objectView;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// Appends the SBML view's matches to the list the superclass returned, so the superclass's
		// views come first.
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
		// The SBML content gets the first chance to consume the back press.
		if (mSbmlView.handleBackPressed())
			return true;
		
		return super.handleBackPressed();
	}

	/**
	 * Links each SBML object that has an owner to its master view. The master is looked up from
	 * the topmost store view, so it can live anywhere in that view tree. Objects with no view or
	 * an empty owner string are skipped, and owners that resolve to no view are ignored.
	 */
	protected void attachSlaveViews() {
		StoreBaseView topmostView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			
			if (slaveView == null || object.getOwner().length() == 0)
				continue;
			
			PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());
			
			if (masterView != null) {
				masterView.attachSlaveView(slaveView);
			}
		}
	}
	
	/**
	 * Undoes attachSlaveViews with the same lookup, so the owner identifiers must still resolve to
	 * the same master views when the bar disappears.
	 */
	protected void detachSlaveViews() {
		StoreBaseView topmostView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView slaveView = (PapyrusObjectView)object.getView();
			
			if (slaveView == null || object.getOwner().length() == 0)
				continue;
			
			PapyrusObjectView masterView = topmostView.getObjectViewForIdentifier(object.getOwner());
			
			if (masterView != null) {
				masterView.detachSlaveView(slaveView);
			}
		}
	}
	
	/**
	 * Builds action parameters from the "params-when-loaded" dictionary. Each entry of its nested
	 * "params" dictionary is copied into a property, so those values must be Strings or the cast
	 * fails. The action itself is fired after a 10 ms delay, while the post action and post script
	 * for the same params are started right away, without waiting for that delayed call.
	 */
	protected void performActionWhenLoaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-loaded"): null);
		if (action != null) {
			HashMap<String, Object> when_params = (topSection != null ? topSection.paramsForProperty("params-when-loaded"): null);
			final PapyrusDataActionParams params = new PapyrusDataActionParams(when_params);
			
			HashMap<String, Object> dictParams = params.paramsForProperty("params");
			for (String key : dictParams.keySet()) {
				params.setValueForProperty(key, (String)dictParams.get(key));
			}
			
			final String action_fun = action;
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action_fun, null, params);
				}
			});
			
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * Runs the load script only when one is set. If "form-when-loaded" names a form, that form
	 * must validate and its data becomes the script's environment. Otherwise the environment is
	 * null. The script is queued through addOperation instead of running inline.
	 */
	protected void performScriptWhenLoaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String script = (topSection != null ? topSection.valueForProperty("script-when-loaded"): null);
		String formId = (topSection != null ? topSection.valueForProperty("form-when-loaded"): null);
		if (script != null) {
			if (formId == null || validateFormDataForIdentifier(formId)) {
				final HashMap<String, Object> environment = (formId != null ? getFormDataForIdentifier(formId): null);
				final String fun_script = script;
				Runnable operation = new Runnable() {
					public void run() { performScript(fun_script, environment); }
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Same steps as performActionWhenLoaded, using the "action-when-unloaded" and
	 * "params-when-unloaded" properties.
	 */
	protected void performActionWhenUnloaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-unloaded"): null);
		if (action != null) {
			HashMap<String, Object> when_params = (topSection != null ? topSection.paramsForProperty("params-when-unloaded"): null);
			final PapyrusDataActionParams params = new PapyrusDataActionParams(when_params);
			
			HashMap<String, Object> dictParams = params.paramsForProperty("params");
			for (String key : dictParams.keySet()) {
				params.setValueForProperty(key, (String)dictParams.get(key));
			}
			
			final String action_fun = action;
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action_fun, null, params);
				}
			});
			
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * Same gating as performScriptWhenLoaded, using the unload properties; an invalid form
	 * suppresses the script.
	 */
	protected void performScriptWhenUnloaded() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String script = (topSection != null ? topSection.valueForProperty("script-when-unloaded"): null);
		String formId = (topSection != null ? topSection.valueForProperty("form-when-unloaded"): null);
		if (script != null) {
			if (formId == null || validateFormDataForIdentifier(formId)) {
				final HashMap<String, Object> environment = (formId != null ? getFormDataForIdentifier(formId): null);
				final String fun_script = script;
				Runnable operation = new Runnable() {
					public void run() { performScript(fun_script, environment); }
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Same steps as the load action, using the "-when-touched" properties; touchesEnded calls this
	 * on a single tap.
	 */
	protected void performActionWhenTouched() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String action = (topSection != null ? topSection.valueForProperty("action-when-touched"): null);
		if (action != null) {
			HashMap<String, Object> when_params = (topSection != null ? topSection.paramsForProperty("params-when-touched"): null);
			final PapyrusDataActionParams params = new PapyrusDataActionParams(when_params);
			
			HashMap<String, Object> dictParams = params.paramsForProperty("params");
			for (String key : dictParams.keySet()) {
				params.setValueForProperty(key, (String)dictParams.get(key));
			}
			
			final String action_fun = action;
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				public void run() {
					didFireAction(action_fun, null, params);
				}
			});
			
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * Same gating as the load script, using the "-when-touched" properties.
	 */
	protected void performScriptWhenTouched() {
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String script = (topSection != null ? topSection.valueForProperty("script-when-touched"): null);
		String formId = (topSection != null ? topSection.valueForProperty("form-when-touched"): null);
		if (script != null) {
			if (formId == null || validateFormDataForIdentifier(formId)) {
				final HashMap<String, Object> environment = (formId != null ? getFormDataForIdentifier(formId): null);
				final String fun_script = script;
				Runnable operation = new Runnable() {
					public void run() { performScript(fun_script, environment); }
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Tries names from most to least specific and returns the first one the resource loader can
	 * resolve. For example, with a category "fiction" that has its own SBML and subcatalog "kids",
	 * the order is fiction_navibar.sbml, category_kids_navibar.sbml, category_navibar.sbml,
	 * catalog_kids_navibar.sbml and finally catalog_navibar.sbml. The last name is returned
	 * without checking that it exists.
	 */
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		
		if (mCategory != null) {
			String fileName;
			// The category's own file is tried only when the category says it has its own SBML.
			if (mCategory.hasOwnSbml()) {
				fileName = String.format("%s_navibar.sbml", mCategory.getIdentifier());
				if (resourceLoader.getResourcePathWithName(fileName) != null)
					return fileName;
			}
			if (mSubcatalog != null) {
				fileName = String.format("category_%s_navibar.sbml", mSubcatalog);
				if (resourceLoader.getResourcePathWithName(fileName) != null)
					return fileName;
			}
			fileName = "category_navibar.sbml";
			if (resourceLoader.getResourcePathWithName(fileName) != null)
				return fileName;
		}
		
		if (mSubcatalog != null) {
			String fileName = String.format("catalog_%s_navibar.sbml", mSubcatalog);
			if (resourceLoader.getResourcePathWithName(fileName) != null)
				return fileName;
		}
		
		return "catalog_navibar.sbml";
	}
	
	/**
	 * Mirrors getSbmlNameForDisplayUnit with .js names. The result is checked again in
	 * loadScriptContext because the final default here is not verified.
	 */
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		
		if (mCategory != null) {
			String fileName;
			if (mCategory.hasOwnSbml()) {
				fileName = String.format("%s_navibar.js", mCategory.getIdentifier());
				if (resourceLoader.getResourcePathWithName(fileName) != null)
					return fileName;
			}
			if (mSubcatalog != null) {
				fileName = String.format("category_%s_navibar.js", mSubcatalog);
				if (resourceLoader.getResourcePathWithName(fileName) != null)
					return fileName;
			}
			fileName = "category_navibar.js";
			if (resourceLoader.getResourcePathWithName(fileName) != null)
				return fileName;
		}
		
		if (mSubcatalog != null) {
			String fileName = String.format("catalog_%s_navibar.js", mSubcatalog);
			if (resourceLoader.getResourcePathWithName(fileName) != null)
				return fileName;
		}
		
		return "catalog_navibar.js";
	}
	
	@Override
	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = super.getTemplateVariables();
		// The auxiliary data is looked up again from the current fields, so it matches the data
		// the setters gave the display unit.
		DisplayUnit auxiliary = getAuxiliaryForCategoryOfCatalog(getCatalog(), mSubcatalog, mCategory);
		if (auxiliary != null) {
			variables.putAll(BKHashMap.toVariables(auxiliary.getDataDict()));
		}
		// SUBCATALOG and CATEGORY are put after the auxiliary data, so they overwrite any
		// same-named keys that came from the data dict.
		if (mSubcatalog != null) {
			variables.put("SUBCATALOG", mSubcatalog);
		}
		if (mCategory != null) {
			variables.put("CATEGORY", mCategory.getIdentifier());
		}
		return variables;
	}
	
	@Override
	public HashMap<String, String> getEnvironment() {
		HashMap<String, String> environment = super.getEnvironment();
		// Adds the same SUBCATALOG and CATEGORY keys as the template variables, but none of the
		// auxiliary data.
		if (mSubcatalog != null) {
			environment.put("SUBCATALOG", mSubcatalog);
		}
		if (mCategory != null) {
			environment.put("CATEGORY", mCategory.getIdentifier());
		}
		return environment;
	}
	
	/**
	 * A given category always wins. Otherwise the catalog's display unit for the subcatalog is
	 * used, or the one for "__MAIN__" when no subcatalog is given. The result may be null, and
	 * callers then fall back to an empty data dict.
	 */
	protected DisplayUnit getAuxiliaryForCategoryOfCatalog(StoreCatalog catalog, String subcatalog, DisplayUnit category) {
		DisplayUnit displayUnit = category != null ? category : null;
		if (displayUnit == null) {
			if (subcatalog != null) {
				displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
			} else {
				displayUnit = catalog.getDisplayUnitForSubcatalog("__MAIN__");
			}
		}
		return displayUnit;
	}
	
	@Override
	public void touchesEnded(MotionEvent touch) {
		// Only a single tap triggers the touch action and script; every touch still reaches the
		// superclass afterwards.
		if (isSingleTapUp(touch)) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		
		super.touchesEnded(touch);
	}
	
	@Override
	public void release() {
		super.release();
		
		// The delegate is cleared before the SBML view is released so it holds no reference back
		// to this view.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
}
