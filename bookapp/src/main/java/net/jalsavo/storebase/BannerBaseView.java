/*
 * View for one banner inside a BannerObjectView: it layers the owner's template variables and
 * environment, then those for its own display unit, over its own, and routes actions aimed at the
 * owner back to it. putAll overwrites, so for a shared key the display-unit value beats the
 * owner's, which beats the base view's.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;

public class BannerBaseView extends StoreBaseView {
  
  /**
   * Typed copy of the owner also passed to the superclass; the variable, environment and action
   * methods dereference it, so setOwner must run before them.
   */
  private BannerObjectView mOwner;
  
  public BannerBaseView(Context context) {
    super(context);
  }
  
  public BannerBaseView(Context context, Rect frame) {
    super(context, frame);
  }
  
  public BannerBaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public BannerBaseView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public void setOwner(BannerObjectView owner) {
    super.setOwner(owner);
    mOwner = owner;
  }
  
  @Override
  public BannerObjectView getOwner() {
    return mOwner;
  }
  
  @Override
  public HashMap<String, String> getTemplateVariables() {
    HashMap<String, String> variables = super.getTemplateVariables();
    variables.putAll(mOwner.getTemplateVariables());
    // Without a display unit only the owner-wide values are merged.
    if (getDisplayUnit() != null) {
      variables.putAll(mOwner.getTemplateVariablesForDisplayUnit(getDisplayUnit()));
    }
    return variables;
  }
  
  @Override
  public HashMap<String, String> getEnvironment() {
    HashMap<String, String> environment = super.getEnvironment();
    environment.putAll(mOwner.getEnvironment());
    if (getDisplayUnit() != null) {
      environment.putAll(mOwner.getEnvironmentForDisplayUnit(getDisplayUnit()));
    }
    return environment;
  }
  
  //---------------------------------------------------------------------------
  // Action handling
  //---------------------------------------------------------------------------
  
  @Override
  protected void didFireAction(
      String action,
      PapyrusActionDispatcher dispatcher,
      PapyrusActionParams params) {
    
    String target = params.valueForProperty("target");
    // An action with target "owner" goes to the owner's performAction when its owner property is
    // absent or "self"; any other owner value, or any other target, takes the default dispatch.
    if (target != null && target.equals("owner")) {
      String owner = params.valueForProperty("owner");
      if (owner == null || owner.equals("self")) {
        mOwner.performAction(action, params);
      }
      else {
        super.didFireAction(action, dispatcher, params);
      }
    }
    else {
      super.didFireAction(action, dispatcher, params);
    }
  }
  
  //---------------------------------------------------------------------------
  // === PapyrusSbmlViewDelegate Overrides ===
  //---------------------------------------------------------------------------
  
  @Override
  public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    super.sbmlViewDidFinishLoading(sbmlView);
    // Sorting follows the superclass's handling of the finished load, so it applies to the loaded
    // markup's showcase views.
    sortShowcaseViews();
  }
  
}
