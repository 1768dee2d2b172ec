/*
 * Hosts one PapyrusSbmlView that fills this toolbar and loads a markup file and, optionally, a
 * script. Both names are picked by the same fallback chain: the display unit, then its category,
 * then the owner's name, then a default. Lifecycle calls (appear, disappear, suspend, resume,
 * cache discard, status update, release) are passed on to the sbml view. Identifier and group
 * lookups ask the base class and then the sbml view. On appear, disappear and single tap,
 * top-section properties of the loaded page trigger a delayed action and a queued script. Object
 * views are attached to their owner views on appear and detached again on disappear.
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

public class ShowcaseToolbarView extends ShowcaseBaseView {
	
	/**
	 * Created in initSubviews; every other method uses it without a null check.
	 */
	private PapyrusSbmlView mSbmlView;

	public ShowcaseToolbarView(Context context) {
		super(context);
	}
	
	public ShowcaseToolbarView(Context context, Rect frame) {
		super(context, frame);
	}
	
	public ShowcaseToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ShowcaseToolbarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		// Both this view and the sbml view are transparent, so anything behind the toolbar shows
		// wherever the markup draws nothing.
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		// Starts at the current bounds, and the flexible mask keeps it sized with this view from
		// then on.
		mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
		// flexible width and height
		mSbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		// Callbacks from the sbml view come here; release clears this link.
		mSbmlView.setDelegate(this);
		addView(mSbmlView);
	}
	
	@Override
	public Size getSizeThatFits() {
		// The fitting size comes only from the loaded markup content.
		return mSbmlView.getSizeThatFits();
	}
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		super.setDisplayUnit(displayUnit, catalog);
		// The markup file is chosen from the passed unit, and its template variables include
		// CELL_COUNT added by getTemplateVariables.
		final String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
		mSbmlView.loadContentsOfFileNamed(sbmlName, this.getEnvironment(), this.getTemplateVariables());
	}
	
	@Override
	public boolean hasValidContents() {
		// Contents count as valid only once loading has produced a page.
		return mSbmlView.getPage() != null;
	}
	
	@Override
	protected BKScriptContext loadScriptContext() {
		final String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
		final String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
		// The script name is never null because of the default fallback, but its resource path can
		// be, for example when even showcase_default_toolbar.js is absent; the base script context
		// is used then.
		return scriptPath != null ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
	}
	
	@Override
	public void didAppear() {
		super.didAppear();
		// Objects are activated and owner links set up before reloading and the status update, and
		// the load action and script run last.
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
		// Mirrors didAppear in the same order, so the unload action and script run after slave
		// views are detached.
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
	public HashMap<String, String> getTemplateVariables() {
		final HashMap<String, String> variables = super.getTemplateVariables();
		// The owner's cell count is stored as a decimal string, for example 12 becomes "12". It is
		// added to the map returned by the base class.
		variables.put("CELL_COUNT", String.valueOf(getOwner().getNumberOfCells()));
		return variables;
	}
	
	@Override
	public ArrayList<PapyrusObject> getObjects() {
		return mSbmlView.getObjects();
	}
	
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		// The base class answers first; the sbml view is asked only when that result is null.
		HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
		if( formData == null ) {
			formData = mSbmlView.getFormDataForIdentifier(identifier);
		}
		return formData;
	}
	
	@Override
	public boolean validateFormDataForIdentifier(String identifier) {
		// Short-circuits: the sbml form is validated only if the base class validation passes.
		return !super.validateFormDataForIdentifier(identifier) ? false : mSbmlView.validateFormDataForIdentifier(identifier);
	}
	
	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		if( objectView == null ) {
			objectView = mSbmlView.getObjectViewForIdentifier(identifier);
		}
		return objectView;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		final ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
		// Merges both results, base entries first, into the list returned by the base class.
		objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
		return objectViews;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		// Same merge as for groups: base entries first, then the sbml view's entries for this
		// owner.
		final ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
		objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
		return objectViews;
	}
	
	@Override
	public boolean handleBackPressed() {
		// The sbml view gets the first chance to consume back; the base class is asked only if it
		// did not.
		return mSbmlView.handleBackPressed() ? true : super.handleBackPressed();
	}
	
	/**
	 * For each sbml object that has a view and a non-empty owner string, resolves the owner view
	 * by identifier in the topmost store view. The special owner "self" means this view's own
	 * owner.
	 */
	protected void attachSlaveViews() {
		final StoreBaseView topmostView = getTopmostStoreView();
		for( PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects()) ) {
			final PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if( objectView != null && object.getOwner().length() > 0 ) {
				// The lookup also runs for "self", but its result is then replaced by getOwner.
				PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
				if( object.getOwner().equals("self") )
					ownerView = getOwner();
				if( ownerView != null )
					ownerView.attachSlaveView(objectView);
			}
		}
	}
	
	/**
	 * Uses the same owner resolution as attachSlaveViews, so it undoes exactly the pairs that were
	 * attached.
	 */
	protected void detachSlaveViews() {
		final StoreBaseView topmostView = getTopmostStoreView();
		for( PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects()) ) {
			final PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if( objectView != null && object.getOwner().length() > 0 ) {
				PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
				if( object.getOwner().equals("self") )
					ownerView = getOwner();
				if( ownerView != null )
					ownerView.detachSlaveView(objectView);
			}
		}
	}
	
	/**
	 * Runs only when the top section has action-when-loaded. Its params come from
	 * params-when-loaded.
	 */
	protected void performActionWhenLoaded() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String action = topSection != null ? topSection.valueForProperty("action-when-loaded"): null;
		if( action != null ) {
			final HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
			// Entries nested under "params" are copied up as plain values, for example
			// {"page":"2"} becomes setValueForProperty("page","2"). Each value is cast to String.
			final HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for( String property : extraParams.keySet() ) {
				params.setValueForProperty(property, (String)extraParams.get(property));
			}
			// didFireAction is handed to performBlockAfterDelay with 10L, while the post action
			// and post script below are called directly in this method.
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					didFireAction(action, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * The script runs only if form-when-loaded is absent or that form validates. The form data is
	 * read now, and the script itself is queued with addOperation.
	 */
	protected void performScriptWhenLoaded() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String script = topSection != null ? topSection.valueForProperty("script-when-loaded") : null;
		if( script != null ) {
			final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-loaded") : null;
			if( formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier) ) {
				final HashMap<String, Object> formData = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(script, formData);
					}
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Same flow as performActionWhenLoaded, but keyed on action-when-unloaded and
	 * params-when-unloaded.
	 */
	protected void performActionWhenUnloaded() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String action = topSection != null ? topSection.valueForProperty("action-when-unloaded"): null;
		if( action != null ) {
			final HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
			final HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for( String property : extraParams.keySet() ) {
				params.setValueForProperty(property, (String)extraParams.get(property));
			}
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					didFireAction(action, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * Same flow as performScriptWhenLoaded, but keyed on script-when-unloaded and
	 * form-when-unloaded.
	 */
	protected void performScriptWhenUnloaded() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String script = topSection != null ? topSection.valueForProperty("script-when-unloaded") : null;
		if( script != null ) {
			final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-unloaded") : null;
			if( formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier) ) {
				final HashMap<String, Object> formData = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(script, formData);
					}
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Same flow for action-when-touched and params-when-touched; called from touchesEnded on a
	 * single tap.
	 */
	protected void performActionWhenTouched() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String action = topSection != null ? topSection.valueForProperty("action-when-touched"): null;
		if( action != null ) {
			final HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
			final PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
			final HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for( String property : extraParams.keySet() ) {
				params.setValueForProperty(property, (String)extraParams.get(property));
			}
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					didFireAction(action, null, params);
				}
			});
			performPostActionForParams(params, null);
			performPostScriptForParams(params);
		}
	}
	
	/**
	 * Same flow for script-when-touched and form-when-touched; it runs after the touch action on a
	 * single tap.
	 */
	protected void performScriptWhenTouched() {
		final PapyrusTopSection topSection = mSbmlView.getTopSection();
		final String script = topSection != null ? topSection.valueForProperty("script-when-touched") : null;
		if( script != null ) {
			final String formIdentifier = topSection != null ? topSection.valueForProperty("form-when-touched") : null;
			if( formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier) ) {
				final HashMap<String, Object> formData = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(script, formData);
					}
				};
				addOperation(operation);
			}
		}
	}
	
	/**
	 * Each candidate is returned only if the resource loader finds it. For example, with unit
	 * identifier "U7" and unit name "news", the order is U7_toolbar.sbml, the category
	 * identifier's file, category_news_toolbar.sbml, then showcase_news_toolbar.sbml.
	 * showcase_default_toolbar.sbml is returned without a lookup.
	 */
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		final PapyrusResourceLoader resourceLoader = getResourceLoader();
		
		// The owner's alternate name takes precedence over its regular name.
		final String unitName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		
		final DisplayUnit category = getOwner().getCategory();
		
		String sbmlName;
		
		// A unit's own file is tried only when hasOwnSbml is true and a unit was passed.
		if( displayUnit != null && displayUnit.hasOwnSbml() ) {
			sbmlName = String.format("%s_toolbar.sbml", displayUnit.getIdentifier());
			if( resourceLoader.getResourcePathWithName(sbmlName) != null )
				return sbmlName;
		}
		
		if( category != null ) {
			if( category.hasOwnSbml() ) {
				sbmlName = String.format("%s_toolbar.sbml", category.getIdentifier());
				if( resourceLoader.getResourcePathWithName(sbmlName) != null )
					return sbmlName;
			}
			// Tried whenever a category exists, even if the category's own file was skipped or
			// missing.
			sbmlName = String.format("category_%s_toolbar.sbml", unitName);
			if( resourceLoader.getResourcePathWithName(sbmlName) != null )
				return sbmlName;
		}
		
		final String defaultName = String.format("showcase_%s_toolbar.sbml", unitName);
		
		sbmlName = resourceLoader.getResourcePathWithName(defaultName) != null ? defaultName : "showcase_default_toolbar.sbml";
		
		return sbmlName;
	}
	
	/**
	 * Same chain as getSbmlNameForDisplayUnit with a .js suffix. The hasOwnSbml flags also decide
	 * here whether the unit- and category-specific scripts are tried.
	 */
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		final PapyrusResourceLoader resourceLoader = getResourceLoader();
		
		final String unitName = getOwner().getAlternateName() != null ? getOwner().getAlternateName() : getOwner().getName();
		
		final DisplayUnit category = getOwner().getCategory();
		
		String scriptName;
		
		if( displayUnit != null && displayUnit.hasOwnSbml() ) {
			scriptName = String.format("%s_toolbar.js", displayUnit.getIdentifier());
			if( resourceLoader.getResourcePathWithName(scriptName) != null )
				return scriptName;
		}
		
		if( category != null ) {
			if( category.hasOwnSbml() ) {
				scriptName = String.format("%s_toolbar.js", category.getIdentifier());
				if( resourceLoader.getResourcePathWithName(scriptName) != null )
					return scriptName;
			}
			scriptName = String.format("category_%s_toolbar.js", unitName);
			if( resourceLoader.getResourcePathWithName(scriptName) != null )
				return scriptName;
		}
		
		final String defaultName = String.format("showcase_%s_toolbar.js", unitName);
		
		scriptName = resourceLoader.getResourcePathWithName(defaultName) != null ? defaultName : "showcase_default_toolbar.js";
		
		return scriptName;
	}
	
	@Override
	public void touchesEnded(MotionEvent touch) {
		// Tap handling runs before the base class sees the touch, and only for single taps.
		if( this.isSingleTapUp(touch) ) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(touch);
	}
	
	@Override
	public void release() {
		super.release();
		// The delegate is cleared before the sbml view is released, so no callbacks reach this
		// view after release.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}

}
