/*
 * Shows the detail screen for a store display unit, with the unit's SBML layout in a scroll view
 * and an optional navibar above it. setDisplayUnit picks a resource loader and searches a fixed
 * chain of candidate file names for the layout and script. It then loads the layout using the
 * environment merged from the containing catalog view. Lifecycle calls (appear, disappear,
 * suspend, resume) are passed on to the SBML view and the navibars, and they also run the actions
 * and scripts named in the layout's top section. Lookups by identifier ask the base class first,
 * then the SBML view, then the unit's own navibar, then the shared navibar.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreDetailBaseView extends StoreBaseView
{
	
	/**
	 * Optional shared navibar; every use is null-checked, and when present it sits above the SBML
	 * view and runs in popup mode.
	 */
	protected SubViewNavibarView mNavibarView;
	protected PapyrusSbmlScrollView mSbmlView;
	
	/**
	 * The display unit's own navibar, created lazily by loadOwnNavibar as a child of mNavibarView,
	 * and null when the current unit has none.
	 */
	protected StoreDetailNavibarView mDetailNavibar;
	
	/**
	 * Loader for the current display unit; when null, getResourceLoader falls back to the
	 * catalog's loader.
	 */
	protected PapyrusResourceLoader mModuleLoader;
	/**
	 * Environment captured in setDisplayUnit and written back onto the display unit in didResume.
	 */
	protected HashMap<String, Object> mLastEnvironment;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private StoreBaseView mHostView;
	private boolean mBackButtonHidden;
	
	
	
	/**
	 * Chooses the tablet or phone layout resource; the cast throws ClassCastException if the
	 * inflated root is not a StoreDetailBaseView.
	 */
	public static StoreDetailBaseView loadFromXml()
	{
		View view;
		
		if (BaseKit.isTablet())
			view = BaseKit.loadFromXml("store_detailview_tablet");
		else
			view = BaseKit.loadFromXml("store_detailview_phone");
		return (StoreDetailBaseView) view;
	}
	
	public StoreDetailBaseView(Context context)
	{
		super(context);
	}
	
	public StoreDetailBaseView(Context context, Rect frame)
	{
		super(context, frame);
	}
	
	public StoreDetailBaseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public StoreDetailBaseView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initAttributes()
	{
		super.initAttributes();
		
		// A transparent background lets whatever lies behind the detail view show through.
		setBackgroundColor(0x00000000);
		
		// When profiling, the stats overlay is moved to the bottom left and drawn inverted.
		if (BaseKit.usesProfile()) {
			mStatsGravity = BKGeometry.BKGravity.BottomLeft;
			mInvertsStats = true;
		}
	}
	
	@Override
	protected void initSubviews()
	{
		super.initSubviews();
		
		// Registering as delegate routes sbmlViewDidFinishLoading back here; mSbmlView is
		// dereferenced without a check, so it must already exist by this point.
		mSbmlView.setDelegate(this);
		
		if (mNavibarView != null)
			mNavibarView.setPopupMode(true);
	}
	
	
	
	@Override
	public void setDelegate(StoreBaseView.Delegate delegate)
	{
		// The shared navibar reports to the same delegate, so its buttons reach the same handler
		// as the view's own.
		super.setDelegate(delegate);
		
		if (mNavibarView != null)
			mNavibarView.setDelegate(delegate);
	}
	
	
	@Override
	public void setLayout(String layout)
	{
		// The layout name is pushed to both navibars so they style themselves like the content.
		super.setLayout(layout);
		
		if (mNavibarView != null)
			mNavibarView.setLayout(layout);
		if (mDetailNavibar != null)
			mDetailNavibar.setLayout(layout);
	}
	
	
	
	public void setHostView(StoreBaseView hostView)
	{
		mHostView = hostView;
	}
	
	public StoreBaseView getHostView()
	{
		return mHostView;
	}
	
	public void setBackButtonHidden(boolean backButtonHidden)
	{
		mBackButtonHidden = backButtonHidden;
	}
	
	public boolean isBackButtonHidden()
	{
		return mBackButtonHidden;
	}
	
	
	
	@Override
	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog)
	{
		// Profiling starts here and ends at the end of didAppear, so the measurement covers
		// loading through first display.
		super.setDisplayUnit(displayUnit, catalog);
		
		if (BaseKit.usesProfile())
			startProfile();
		
		// The loader must be set before getSbmlNameForDisplayUnit runs, because that search asks
		// getResourceLoader whether each candidate file exists; a null unit clears the loader and
		// environment but leaves the loaded page in place.
		mModuleLoader = (displayUnit != null) ? getModuleLoaderForDisplayUnit(displayUnit) : null;
		
		mLastEnvironment = (displayUnit != null) ? displayUnit.getEnvironment() : null;
		
		if (displayUnit != null) {
			String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
			boolean hidesNavibar = displayUnit.hidesNavibar();
			// Visible only when the unit does not hide it and a navibar exists, which keeps
			// setNavibarVisible from reading a null navibar frame.
			setNavibarVisible(!hidesNavibar && mNavibarView != null);
			if (mNavibarView != null)
				reloadNavibar();
			// getEnvironment merges the catalog view's values, and those become the layout's
			// environment.
			mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
		}
	}
	
	@Override
	public boolean hasValidContents()
	{
		// Contents count as valid once the SBML view holds a parsed page.
		return (mSbmlView.getPage() != null);
	}
	
	@Override
	public PapyrusResourceLoader getResourceLoader()
	{
		return (mModuleLoader != null) ? mModuleLoader : getCatalog().getResourceLoader();
	}
	
	
	
	@Override
	protected BKScriptContext loadScriptContext()
	{
		// The script name comes from the same fallback chain as the layout; if the chosen name has
		// no path in the loader, the base class context is used instead.
		String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
		String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);
		return (scriptPath != null) ? loadScriptContentsOfFile(scriptPath) : super.loadScriptContext();
	}
	
	@Override
	public String getScreenName()
	{
		// The screen name is the resolved SBML file name, so each layout variant reports
		// separately.
		return (getDisplayUnit() != null) ? getSbmlNameForDisplayUnit(getDisplayUnit()) : super.getScreenName();
	}
	
	
	
	@Override
	public void didAppear()
	{
		super.didAppear();
		
		// Objects are activated first, and then slave views are attached to owner views looked up
		// across the whole topmost store view.
		mSbmlView.activateObjects();
		
		attachSlaveViews();
		
		scheduleToReloadSubviews();
		
		presentGuidePopupView();
		
		updateStatus();
		
		// Load-time actions and scripts run after updateStatus, so they see current status; the
		// first responder is set after them.
		performActionWhenLoaded();
		performScriptWhenLoaded();
		
		becomeFirstResponderWhenLoaded();
		
		if (BaseKit.usesProfile())
			finishProfile();
	}
	
	@Override
	public void didDisappear()
	{
		super.didDisappear();
		
		// Reverses didAppear: objects are deactivated, slave views detached, pending subview
		// reloads cancelled, and the unload action and script run.
		mSbmlView.deactivateObjects();
		
		detachSlaveViews();
		
		cancelReloadingSubviews();
		performActionWhenUnloaded();
		performScriptWhenUnloaded();
	}
	
	@Override
	public void didSuspend()
	{
		super.didSuspend();
		
		mSbmlView.suspendObjects();
		
		if (mNavibarView != null)
			mNavibarView.didSuspend();
	}
	
	@Override
	public void didResume()
	{
		super.didResume();
		
		// Requires a display unit to be set, since getDisplayUnit is dereferenced directly.
		getDisplayUnit().setEnvironment(mLastEnvironment);
		
		mSbmlView.resumeObjects();
		
		if (mNavibarView != null)
			mNavibarView.didResume();
	}
	
	@Override
	public void discardCaches()
	{
		super.discardCaches();
		
		mSbmlView.discardCaches();
		
		if (mNavibarView != null)
			mNavibarView.discardCaches();
	}
	
	@Override
	public void updateStatus()
	{
		super.updateStatus();
		
		if (mNavibarView != null)
			updateNavibar();
	}
	
	
	
	@Override
	public void setScrollsToTop(boolean scrollsToTop)
	{
		// Only one target receives the setting: the showcase view if there is one, otherwise the
		// SBML view.
		ShowcaseObjectView showcaseView = getShowcaseView();
		
		if (showcaseView != null)
			showcaseView.setScrollsToTop(scrollsToTop);
		else
			mSbmlView.setScrollsToTop(scrollsToTop);
	}
	
	@Override
	public boolean scrollsToTop()
	{
		ShowcaseObjectView showcaseView = getShowcaseView();
		return (showcaseView != null) ? showcaseView.scrollsToTop() : mSbmlView.scrollsToTop();
	}
	
	
	
	@Override
	public HashMap<String, Object> getFormDataForIdentifier(String identifier)
	{
		// Returns the first non-null result, in the order base class, SBML view, own navibar,
		// shared navibar, so a form defined in more than one place resolves to the earliest.
		HashMap<String, Object> formData = super.getFormDataForIdentifier(identifier);
		
		if (formData == null)
			formData = mSbmlView.getFormDataForIdentifier(identifier);
		if (formData == null && mDetailNavibar != null)
			formData = mDetailNavibar.getFormDataForIdentifier(identifier);
		if (formData == null && mNavibarView != null)
			formData = mNavibarView.getFormDataForIdentifier(identifier);
		
		return formData;
	}
	
	@Override
	public boolean validateFormDataForIdentifier(String identifier)
	{
		// Every source must pass; evaluation stops at the first failure, and a missing navibar
		// counts as passing.
		return super.validateFormDataForIdentifier(identifier) &&
		mSbmlView.validateFormDataForIdentifier(identifier) &&
		(mDetailNavibar == null || mDetailNavibar.validateFormDataForIdentifier(identifier)) &&
		(mNavibarView == null || mNavibarView.validateFormDataForIdentifier(identifier));
	}
	
	
	
	@Override
	public PapyrusObjectView getObjectViewForIdentifier(String identifier)
	{
		// Same search order as getFormDataForIdentifier; the first match wins.
		PapyrusObjectView objectView = super.getObjectViewForIdentifier(identifier);
		
		if (objectView == null)
			objectView = mSbmlView.getObjectViewForIdentifier(identifier);
		if (objectView == null && mDetailNavibar != null)
			objectView = mDetailNavibar.getObjectViewForIdentifier(identifier);
		if (objectView == null && mNavibarView != null)
			objectView = mNavibarView.getObjectViewForIdentifier(identifier);
		
		return objectView;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group)
	{
		// Appends to the list returned by the base class and keeps duplicates, so every source's
		// matches are collected and the base must return a non-null, modifiable list.
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);
		
		objectViews.addAll(mSbmlView.getObjectViewsForGroup(group));
		if (mDetailNavibar != null)
			objectViews.addAll(mDetailNavibar.getObjectViewsForGroup(group));
		if (mNavibarView != null)
			objectViews.addAll(mNavibarView.getObjectViewsForGroup(group));
		
		return objectViews;
	}
	
	@Override
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner)
	{
		ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);
		
		objectViews.addAll(mSbmlView.getObjectViewsForOwner(owner));
		if (mDetailNavibar != null)
			objectViews.addAll(mDetailNavibar.getObjectViewsForOwner(owner));
		if (mNavibarView != null)
			objectViews.addAll(mNavibarView.getObjectViewsForOwner(owner));
		
		return objectViews;
	}
	
	
	
	@Override
	public boolean handleBackPressed()
	{
		// The SBML view gets the first chance to consume back, such as closing something it shows;
		// only if it declines does the base class handle it.
		if (mSbmlView.handleBackPressed())
			return true;
		else
			return super.handleBackPressed();
	}
	
	
	
	protected void setNavibarVisible(boolean visible)
	{
		// With a navibar whose frame maxY is 44 and bounds 320 by 600, visible gives the SBML
		// frame (0, 44, 320, 556) and hidden gives (0, 0, 320, 600); visible=true requires
		// mNavibarView to be non-null.
		float x = 0, y = (visible ? mNavibarView.getFrame().getMaxY() : 0);
		float w = getBounds().width, h = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);
		mSbmlView.setFrame(new Rect(x, y, w, h));
		if (mNavibarView != null)
			mNavibarView.setHidden(!visible);
	}
	
	protected void reloadNavibar()
	{
		// Bracketing setSubView with didDisappear and didAppear makes the navibar re-run its
		// lifecycle for the new subview under the key "detail".
		mNavibarView.didDisappear();
		
		mNavibarView.setSubView(getContainingSubview(), "detail");
		
		mNavibarView.didAppear();
		
		// The navibar title is replaced only when the unit defines its own title; otherwise the
		// navibar keeps whatever it had.
		if (getDisplayUnit().hasOwnTitle())
			mNavibarView.setTitle(getDisplayUnit().getNavibarTitle());
		
		// The own navibar is created once and reused, rebound to the current unit on each reload;
		// the shared navibar's back buttons are added into it so they appear in the overlay.
		if (getDisplayUnit().hasOwnNavibar()) {
			if (mDetailNavibar == null)
				loadOwnNavibar();
			
			mDetailNavibar.didDisappear();
			mDetailNavibar.setDisplayUnit(getDisplayUnit(), getCatalog());
			mDetailNavibar.didAppear();
			
			if (getDisplayUnit().hasOwnTitle())
				mDetailNavibar.setTitle(getDisplayUnit().getNavibarTitle());
			
			for (PapyrusButton backButton : mNavibarView.getBackButtons())
				mDetailNavibar.addView(backButton);
		}
		else {
			// A unit without its own navibar removes any overlay left from a previous unit.
			if (mDetailNavibar != null)
				unloadOwnNavibar();
		}
	}
	
	protected void updateNavibar()
	{
		mNavibarView.updateStatus();
		mNavibarView.updateSubviews();
		
		if (mDetailNavibar != null) {
			mDetailNavibar.updateStatus();
			mDetailNavibar.updateSubviews();
		}
	}
	
	protected void loadOwnNavibar()
	{
		// The overlay gets the shared navibar's bounds and flexible size so it tracks resizes; it
		// is transparent, and it passes touches to the shared navibar through setTouchResponder.
		mDetailNavibar = new StoreDetailNavibarView(getContext(), mNavibarView.getBounds());
		mDetailNavibar.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mDetailNavibar.setBackgroundColor(0x00000000);
		mDetailNavibar.setDelegate(getDelegate());
		mDetailNavibar.setLayout(getLayout());
		mDetailNavibar.setTouchResponder(mNavibarView);
		
		mNavibarView.addView(mDetailNavibar);
	}
	
	protected void unloadOwnNavibar()
	{
		mDetailNavibar.removeFromSuperview();
		mDetailNavibar = null;
	}
	
	
	
	protected void attachSlaveViews()
	{
		// Owners are looked up from the topmost store view, so an owner may live outside this
		// detail view; objects with an empty owner, no view, or an owner that is not found are
		// skipped.
		StoreBaseView topmostView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView != null && object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
				if (ownerView != null)
					ownerView.attachSlaveView(objectView);
			}
		}
	}
	
	protected void detachSlaveViews()
	{
		// Uses the same lookup as attachSlaveViews so that each attach made on appear is undone on
		// disappear.
		StoreBaseView topmostView = getTopmostStoreView();
		
		for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
			PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
			if (objectView != null && object.getOwner().length() > 0) {
				PapyrusObjectView ownerView = topmostView.getObjectViewForIdentifier(object.getOwner());
				if (ownerView != null)
					ownerView.detachSlaveView(objectView);
			}
		}
	}
	
	
	
	protected void performActionWhenLoaded()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		// Each top-section property pair works the same way: an action name plus its params map.
		String actionWhenLoaded = (topSection != null) ? topSection.valueForProperty("action-when-loaded") : null;
		
		if (actionWhenLoaded != null) {
			HashMap<String, Object> paramsWhenLoaded = topSection.paramsForProperty("params-when-loaded");
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenLoaded);
			
			// Entries of the nested "params" map are copied up as top-level properties; each value
			// is cast to String, so a non-string value throws ClassCastException.
			HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for (String property : extraParams.keySet())
				params.setValueForProperty(property, (String) extraParams.get(property));
			
			final String action = actionWhenLoaded;
			
			// The action goes through performBlockAfterDelay with a delay of 10 instead of being
			// called directly, so the post action and post script below are started before it
			// fires.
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
	
	protected void performScriptWhenLoaded()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String scriptWhenLoaded = (topSection != null) ? topSection.valueForProperty("script-when-loaded") : null;
		
		if (scriptWhenLoaded != null) {
			// When a form is named, the script is queued only if that form validates across all
			// four sources; the form data is captured now, not when the operation runs.
			String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-loaded") : null;
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				final String script = scriptWhenLoaded;
				final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
				Runnable operation = new Runnable() {
					@Override
					public void run() {
						performScript(script, formData);
					}
				};
				// Scripts are queued with addOperation rather than run inline.
				addOperation(operation);
			}
		}
	}
	
	protected void performActionWhenUnloaded()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		// Same flow as performActionWhenLoaded, driven by the "-when-unloaded" properties and
		// called from didDisappear.
		String actionWhenUnloaded = (topSection != null) ? topSection.valueForProperty("action-when-unloaded") : null;
		
		if (actionWhenUnloaded != null) {
			HashMap<String, Object> paramsWhenUnloaded = topSection.paramsForProperty("params-when-unloaded");
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenUnloaded);
			
			HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for (String property : extraParams.keySet())
				params.setValueForProperty(property, (String) extraParams.get(property));
			
			final String action = actionWhenUnloaded;
			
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
	
	protected void performScriptWhenUnloaded()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		// Same flow as performScriptWhenLoaded, driven by the "-when-unloaded" properties.
		String scriptWhenUnloaded = (topSection != null) ? topSection.valueForProperty("script-when-unloaded") : null;
		
		if (scriptWhenUnloaded != null) {
			String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-unloaded") : null;
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				final String script = scriptWhenUnloaded;
				final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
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
	
	protected void performActionWhenTouched()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		// Same flow as the load-time action, triggered from touchesEnded on a single tap.
		String actionWhenTouched = (topSection != null) ? topSection.valueForProperty("action-when-touched") : null;
		
		if (actionWhenTouched != null) {
			HashMap<String, Object> paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
			PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
			
			HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for (String property : extraParams.keySet())
				params.setValueForProperty(property, (String) extraParams.get(property));
			
			final String action = actionWhenTouched;
			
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
	
	protected void performScriptWhenTouched()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		// Same flow as the load-time script, using the "-when-touched" properties.
		String scriptWhenTouched = (topSection != null) ? topSection.valueForProperty("script-when-touched") : null;
		
		if (scriptWhenTouched != null) {
			String formIdentifier = (topSection != null) ? topSection.valueForProperty("form-when-touched") : null;
			if (formIdentifier == null || validateFormDataForIdentifier(formIdentifier)) {
				final String script = scriptWhenTouched;
				final HashMap<String, Object> formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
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

	protected void becomeFirstResponderWhenLoaded()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String identifier = (topSection != null) ? topSection.valueForProperty("first-responder") : null;
		if (identifier != null) {
			// The responder is looked up across every source, so it may be in either navibar as
			// well as in the page.
			PapyrusObjectView responderView = getObjectViewForIdentifier(identifier);
			if (responderView != null)
				responderView.becomeFirstResponder();
		}
	}

	protected void presentGuidePopupView()
	{
		PapyrusTopSection topSection = mSbmlView.getTopSection();
		String identifier = (topSection != null) ? topSection.valueForProperty("guide-popup") : null;
		// Showing the popup is left to the delegate; without a delegate the request is dropped.
		if (identifier != null && mDelegate != null)
			mDelegate.storeViewDidRequestToPresentGuidePopupViewForIdentifier(this, identifier);
	}
	
	
	
	protected String getSbmlNameForDisplayUnit(DisplayUnit displayUnit)
	{
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String sbmlName;
		
		// A unit with its own SBML first tries "<identifier>_detail.sbml"; if the loader has no
		// such file, the search falls through to the type-based chain.
		if (displayUnit.hasOwnSbml()) {
			sbmlName = String.format("%s_detail.sbml", displayUnit.getIdentifier());
			if (resourceLoader.getResourcePathWithName(sbmlName) != null)
				return sbmlName;
		}
		
		if (displayUnit.getType().equals("banner"))
			sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
		else if (displayUnit.getType().equals("showcase"))
			sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
		else if (displayUnit.getType().equals("collection"))
			sbmlName = getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
		else
			sbmlName = "catalog_default_detail.sbml";
		
		return sbmlName;
	}
	
	protected String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
	{
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
		String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");

        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // The "alternate-name" environment value, when present, replaces the owner in every name
        // built below.
        String name = alternateName != null ? alternateName : displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");
		String sbmlName;
		
		// For type "showcase", category "novels" (found, no own SBML), owner "home" and template
		// "grid", the tries are category_home_grid, category_home, showcase_home_grid,
		// showcase_home, showcase_default_grid, each with "_detail.sbml"; the last,
		// showcase_default_detail.sbml, is returned unchecked.
		if (categoryIdentifier != null) {
			DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
			// Files named after the category are tried only when the category is not found or has
			// its own SBML; the found category's identifier is used, otherwise the raw environment
			// value.
			if (category == null || category.hasOwnSbml()) {
				if (template != null) {
					sbmlName = String.format("%s_%s_detail.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier, template);
					if (resourceLoader.getResourcePathWithName(sbmlName) != null)
						return sbmlName;
				}
				sbmlName = String.format("%s_detail.sbml", (category != null) ? category.getIdentifier() : categoryIdentifier);
				if (resourceLoader.getResourcePathWithName(sbmlName) != null)
					return sbmlName;
			}

            if (template != null) {
                sbmlName = String.format("category_%s_%s_detail.sbml", name, template);
                if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                    return sbmlName;
            }

            sbmlName = String.format("category_%s_detail.sbml", name);
			if (resourceLoader.getResourcePathWithName(sbmlName) != null)
				return sbmlName;
		}

        if (template != null) {
            sbmlName = String.format("%s_%s_%s_detail.sbml", type, name, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }
        sbmlName = String.format("%s_%s_detail.sbml", type, name);
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
            return sbmlName;

        if (template != null) {
            sbmlName = String.format("%s_default_%s_detail.sbml", type, template);
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        sbmlName = String.format("%s_default_detail.sbml", type);
		return sbmlName;
	}
	
	protected String getScriptNameForDisplayUnit(DisplayUnit displayUnit)
	{
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String scriptName;
		
		if (displayUnit.hasOwnSbml()) {
			// Mirrors getSbmlNameForDisplayUnit with ".js" names.
			scriptName = String.format("%s_detail.js", displayUnit.getIdentifier());
			if (resourceLoader.getResourcePathWithName(scriptName) != null)
				return scriptName;
		}
		
		if (displayUnit.getType().equals("banner"))
			scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "banner");
		else if (displayUnit.getType().equals("showcase"))
			scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
		else if (displayUnit.getType().equals("collection"))
			scriptName = getScriptNameForDisplayUnitWithType(displayUnit, "collection");
		else
			scriptName = "catalog_default_detail.js";
		
		return scriptName;
	}
	
	/**
	 * Same search order as getSbmlNameForDisplayUnitWithType, producing ".js" names; the final
	 * "<type>_default_detail.js" is returned unchecked, and loadScriptContext handles the case
	 * where it does not exist.
	 */
	protected String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type)
	{
		PapyrusResourceLoader resourceLoader = getResourceLoader();
		String subcatalog = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
		String categoryIdentifier = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "category");

        String alternateName = BKHashMap.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        String name = alternateName != null ? alternateName : displayUnit.getOwner();

        String template = BKHashMap.getStringForKey(displayUnit.getDataDict(), "template");

		String scriptName;
		
		if (categoryIdentifier != null) {
			DisplayUnit category = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
			if (category == null || category.hasOwnSbml()) {
				if (template != null) {
					scriptName = String.format("%s_%s_detail.js", (category != null) ? category.getIdentifier() : categoryIdentifier, template);
					if (resourceLoader.getResourcePathWithName(scriptName) != null)
						return scriptName;
				}
				scriptName = String.format("%s_detail.js", (category != null) ? category.getIdentifier() : categoryIdentifier);
				if (resourceLoader.getResourcePathWithName(scriptName) != null)
					return scriptName;
			}

            if (template != null) {
                scriptName = String.format("category_%s_%s_detail.js", name, template);
                if (resourceLoader.getResourcePathWithName(scriptName) != null)
                    return scriptName;
            }

            scriptName = String.format("category_%s_detail.js", name);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
		}

        if (template != null) {
            scriptName = String.format("%s_%s_%s_detail.js", type, name, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("%s_%s_detail.js", type, name);
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
            return scriptName;

        if (template != null) {
            scriptName = String.format("%s_default_%s_detail.js", type, template);
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        scriptName = String.format("%s_default_detail.js", type);
        return scriptName;
	}
	
	@Override
	public HashMap<String, String> getEnvironment()
	{
		
		StoreCatalogBaseView catalogView = getContainingCatalogView();
		HashMap<String, String> environment;
		
		if (catalogView != null) {
			// The catalog view's entries come first and this view's own entries are added over
			// them, so on a shared key the detail view's value wins.
			environment = catalogView.getEnvironment();
			environment.putAll(super.getEnvironment());
		}
		else {
			environment = super.getEnvironment();
		}
				
		return environment;
	}
	
	
	
	
	
	
	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView)
	{
		super.sbmlViewDidFinishLoading(sbmlView);
		
		// Showcase views are sorted once the layout has loaded, after the base class has handled
		// the event.
		sortShowcaseViews();
	}
	
	

	@Override
	public void touchesEnded(MotionEvent touch)
	{
		// A single tap runs the top section's touch action and script before the base class
		// handles the touch.
		if (isSingleTapUp(touch)) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}

		super.touchesEnded(touch);
	}
	
	
	
	@Override
	public void release()
	{
		super.release();
		
		// Clearing the delegate before release stops the SBML view from calling back into this
		// view while it tears down.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}
}
