/*
 * Displays one section of a book by hosting a PapyrusSbmlScrollView that fills its bounds and
 * asking the delegate to load the named section into it. The view's lifecycle steps (activate,
 * deactivate, suspend, resume, discard caches, release) and its object, group and form queries are
 * passed on to that inner view. Touch handling first checks the inner view's top section for
 * action and script properties and uses the base object view's behavior only when they are absent.
 * Saved state covers only the hidden flag.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSectionView extends PapyrusSbmlObjectView {
  protected PapyrusSbmlScrollView mSbmlView;
  
  /**
   * Returns a zero size whatever the helper and bounds are.
   */
  public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
    return new Size(0, 0);
  }

  public PapyrusSectionView(Context context, Rect frame) {
    super(context, frame);
  }
  
  @Override
  protected void initSubviews() {
    super.initSubviews();
    
    // The inner view is sized from the current bounds, with this view as its delegate.
    mSbmlView = new PapyrusSbmlScrollView(getContext(), getBounds());
    mSbmlView.setDelegate(this);
    mSbmlView.setBackgroundColor(Color.TRANSPARENT);
    addView(mSbmlView);
  }
  
  @Override
  public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
    super.setObject(object, objectHelper);
    
    String section;
    // The section to show comes from the "section" property, or from "target" when "section" is
    // missing; if both are missing, nothing is loaded and the inner view stays empty.
    section = valueForProperty("section", null);
    if (section == null) {
      // assume the 'target' attribute has the same meaning as the 'section'
      section = valueForProperty("target", null);
    }
    if (section != null) {
      getDelegate().objectViewLoadSectionForIdentifier(this, section, mSbmlView);
    }
  }
  
  @Override
  public void updateStatus() {
    super.updateStatus();
    mSbmlView.updateObjects();
  }
  
  public PapyrusPage getPage() {
    return mSbmlView.getPage();
  }
  
  public Section getSectionNode() {
    return mSbmlView.getSectionNode();
  }
  
  public ArrayList<PapyrusObject> getObjects() {
    return mSbmlView.getObjects();
  }
  
  @Override
  protected void didActivate() {
    super.didActivate();
    mSbmlView.activateObjects();
  }
  
  @Override
  protected void didDeactivate() {
    super.didDeactivate();
    mSbmlView.deactivateObjects();
  }
  
  @Override
  protected void didSuspend() {
    super.didSuspend();
    mSbmlView.suspendObjects();
  }
  
  @Override
  protected void didResume() {
    super.didResume();
    mSbmlView.resumeObjects();
  }
  
  @Override
  public void discardCaches() {
    super.discardCaches();
    mSbmlView.discardCaches();
  }

  @Override
  public void setStateParams(HashMap<String, Object> params) {
    // Only the "hidden" key is read, defaulting to visible when the key is absent.
    setHidden(BKHashMap.getBoolForKey(params, "hidden", false));
  }
  
  @Override
  public void resetStateParams() {
    // Restores visibility from the object's own "hidden" property.
    setHidden(boolValueForProperty("hidden", false));
  }
  
  @Override
  public HashMap<String, Object> getStateParams() {
    HashMap<String, Object> params = null;
    // A visible section reports no state at all (null); a hidden one reports a single "hidden"
    // entry set to "yes".
    if (isHidden()) {
      params = new HashMap<String, Object>() {{
        put("hidden", "yes");
      }};
    } 
    return params;
  }
  
  @Override
  public void performAction(String action, PapyrusActionParams params) {
    // The "share" action is ignored by this view; every other action goes to the base class.
    if (!action.equals("share")) {
      super.performAction(action, params);
    }
  }
  
  public void performBlockOnObjects(RunBlock block) {
    // Runs the block once for each object currently held by the inner view.
    for (PapyrusObject object : BKArrayList.safeArray(mSbmlView.getObjects())) {
      block.run(object);
    }
  }
  
  public PapyrusObject getObjectForIdentifier(String identifier) {
    return mSbmlView.getObjectForIdentifier(identifier);
  }
  
  public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
    return mSbmlView.getObjectsForGroup(group);
  }
  
  public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
    return mSbmlView.getObjectsForOwner(owner);
  }
  
  public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
    return mSbmlView.getObjectsForPair(pair);
  }
  
  public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
    return mSbmlView.getRandomObjectsForGroup(group);
  }
  
  public ArrayList<String> enumerateGroups() {
    return mSbmlView.enumerateGroups();
  }
  
  public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
    return mSbmlView.getFormDataForIdentifier(identifier);
  }
  
  public boolean validateFormDataForIdentifier(String identifier) {
    return mSbmlView.validateFormDataForIdentifier(identifier);
  }
  
  public boolean isFamilySection(Section section) {
    Section sectionNode = getSectionNode();
    // True when both are the same node or either is an ancestor of the other; for example, a child
    // section counts as family of its parent and the parent of its child, but two sibling sections
    // do not.
    return sectionNode.isAncestorOf(section) || section.isAncestorOf(sectionNode) || sectionNode == section;
  }

  @Override
  public void performActionWhenTouched() {
    PapyrusTopSection topSection;
    String actionWhenTouched;
    // The top section's "action-when-touched" wins over the base class; its "params-when-touched"
    // map is wrapped and fired through the delegate.
    topSection = mSbmlView.getTopSection();
    if (topSection != null) {
      actionWhenTouched = topSection.valueForProperty("action-when-touched");
    }
    else {
      actionWhenTouched = null;
    }
    if (actionWhenTouched != null) {
      HashMap<String, Object> paramsWhenTouched;
      paramsWhenTouched = topSection.paramsForProperty("params-when-touched");
      PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);
      getDelegate().objectViewDidFireAction(this, actionWhenTouched, params);
    }
    else {
      super.performActionWhenTouched();
    }
  }

  @Override
  public boolean hasActionWhenTouched() {
    // Reports true when the top section has an action; otherwise the base class decides.
    PapyrusTopSection topSection;
    String actionWhenTouched; 
    topSection = mSbmlView.getTopSection();
    if (topSection != null) {
      actionWhenTouched = topSection.valueForProperty("action-when-touched");
    }
    else {
      actionWhenTouched = null;
    }
    if (actionWhenTouched != null) {
      return true;
    }
    else {
      return super.hasActionWhenTouched();
    }
  }
  
  @Override
  public void performScriptWhenTouched() {
    // A script from "script-when-touched" is sent to the delegate together with the optional
    // "form-when-touched" value, which may be null.
    PapyrusTopSection topSection;
    topSection = mSbmlView.getTopSection();
    String scriptWhenTouched;
    if (topSection != null) {
      scriptWhenTouched = topSection.valueForProperty("script-when-touched");
    }
    else {
      scriptWhenTouched = null;
    }
    if (scriptWhenTouched != null) {
      String formWhenTouched;
      if (topSection != null) {
        formWhenTouched = topSection.valueForProperty("form-when-touched");
      }
      else {
        formWhenTouched = null;
      }
      getDelegate().objectViewDidRequestToPerformScript(this, scriptWhenTouched, formWhenTouched);
    }
    else {
      super.performScriptWhenTouched();
    }
  }
  
  @Override
  public boolean hasScriptWhenTouched() {
    PapyrusTopSection topSection;
    String scriptWhenTouched;
    topSection = mSbmlView.getTopSection();
    if (topSection != null) {
      scriptWhenTouched = topSection.valueForProperty("script-when-touched");
    }
    else {
      scriptWhenTouched = null;
    }
    if (scriptWhenTouched != null) {
      return true;
    }
    else {
      return super.hasScriptWhenTouched();
    }
  }

  @Override
  public void touchesBegan(MotionEvent touch) {
    // The base press handling is skipped when the touch lands on a link or when the section
    // handles the touch itself through an action or script.
    if (!mSbmlView.isTouchInLink(touch) && !hasActionWhenTouched() && !hasScriptWhenTouched()) {
      super.touchesBegan(touch);
    }
  }
  
  @Override
  public void touchesEnded(MotionEvent touch) {
    if (isSingleTapUp(touch) && !mSbmlView.isTouchInLink(touch)) {
      // Both perform methods are called, and each falls back to the base class when its own
      // property is missing; for example, with only a script set, the action call reaches
      // super.performActionWhenTouched while the script goes to the delegate. Returning here keeps
      // the base touch-end handling from also running.
      if (hasActionWhenTouched() || hasScriptWhenTouched()) {
        performActionWhenTouched();
        performScriptWhenTouched();
        return;
      }
    }
    super.touchesEnded(touch);
  }

  @Override
  public void release() {
    super.release();
    // The inner view is released after this view.
    mSbmlView.release();
  }
}
