/*
 * Hosts store content and keeps state for the whole container: the sort type and order for
 * showcase views, a stack of detail views with their container, dim and cover views, and a queue
 * of views waiting to reload. setDisplayUnit chooses the resource loader and remembers the unit's
 * environment, which didResume sets back. Sort choices are written to the default preferences by
 * setSortType and read back once the sbml view finishes loading, after which the showcase views
 * are sorted again.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreContainerView extends StoreBaseView {

  protected PapyrusResourceLoader mModuleLoader;
  protected HashMap<String, Object> mLastEnvironment;

  private StoreCatalog.ShowcaseSortType mSortType;
  private StoreCatalog.ShowcaseSortOrder mSortOrder;
  private ArrayList<StoreDetailBaseView> mDetailStack;
  protected BKView mDetailContainer;
  protected BKView mDimView;
  private View mCoverView;
  private SubViewController.SubViewOrientation mOrientation;
  protected ArrayList<StoreObjectView> mViewsToReload;

  public StoreContainerView(Context context) {
    super(context);
  }

  public StoreContainerView(Context context, Rect frame) {
    super(context, frame);
  }

  public StoreContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StoreContainerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Starts at the parent, not at el itself, and returns the nearest StoreContainerView ancestor,
   * or null when none exists up to the root.
   */
  public static StoreContainerView getContainerViewForDescendant(View el) {
    StoreContainerView containerView = null;
    for (ViewParent v = el.getParent(); v != null; v = v.getParent()) {
      if (v instanceof StoreContainerView) {
        containerView = (StoreContainerView) v;
        break;
      }
    }

    return containerView;
  }

  @Override
  protected void initAttributes() {
    super.initAttributes();

    // Lists are created here rather than in field initialisers; the defaults RECENT and NOORDER
    // hold until a saved choice is restored.
    mDetailStack = new ArrayList<>();
    mViewsToReload = new ArrayList<>();

    mSortType = StoreCatalog.ShowcaseSortType.RECENT;
    mSortOrder = StoreCatalog.ShowcaseSortOrder.NOORDER;
  }

  @Override
  public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
    super.setDisplayUnit(displayUnit, catalog);

    // Runs only when usesModuleLoader returns true, as it does here; otherwise mModuleLoader keeps
    // its earlier value and getResourceLoader may fall back to the catalog's loader.
    if (usesModuleLoader()) {
      mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
    }

    // Kept so didResume can set this same environment back on the display unit, undoing any change
    // made to it since.
    mLastEnvironment = displayUnit.getEnvironment();
  }

  public boolean usesModuleLoader() {
    return true;
  }

  @Override
  public void didResume() {
    super.didResume();

    getDisplayUnit().setEnvironment(mLastEnvironment);
  }

  /**
   * Prefix for the saved sort keys; null here, which String.format writes as "null", giving the
   * key "null:RecentSortType".
   */
  public String getUserDefaultsKey() {
    return null;
  }

  public StoreCatalog.ShowcaseSortType getSortType() {
    return mSortType;
  }

  public StoreCatalog.ShowcaseSortOrder getSortOrder() {
    return mSortOrder;
  }

  public ArrayList<StoreDetailBaseView> getDetailStack() {
    return mDetailStack;
  }

  public void setDetailContainer(BKView detailContainer) {
    mDetailContainer = detailContainer;
  }

  public BKView getDetailContainer() {
    return mDetailContainer;
  }

  public void setDimView(BKView dimView) {
    mDimView = dimView;
  }

  public View getCoverView() {
    return mCoverView;
  }

  public void setCoverView(View coverView) {
    mCoverView = coverView;
  }

  public BKView getDimView() {
    return mDimView;
  }

  @Override
  public void resetSubviews() {
    super.resetSubviews();

    mViewsToReload.clear();
  }

  /**
   * Sorts first, then saves both values, so the choice is applied again when
   * sbmlViewDidFinishLoading restores it.
   */
  public void setSortType(StoreCatalog.ShowcaseSortType sortType, StoreCatalog.ShowcaseSortOrder sortOrder) {
    mSortType = sortType;
    mSortOrder = sortOrder;

    sortShowcaseViews();

    saveRecentSortType();
    saveRecentSortOrder();
  }

  @Override
  public PapyrusResourceLoader getResourceLoader() {
    // A module loader, when one was set, wins over the catalog's loader.
    return mModuleLoader != null ? mModuleLoader : getCatalog().getResourceLoader();
  }

  public void scheduleToReloadView(StoreObjectView view) {
    // New views go to the front with no duplicates, so scheduling A then B reloads B before A.
    if (!mViewsToReload.contains(view)) {
      mViewsToReload.add(0, view);
    }
  }

  public void cancelReloadingView(StoreObjectView view) {
    if (mViewsToReload.contains(view)) {
      mViewsToReload.remove(view);
    }
  }

  public void reloadScheduledViews() {
    // Iterates a copy so reloadData may schedule or cancel views without breaking the loop; views
    // are not removed after reloading and stay queued until cancelled or until resetSubviews
    // clears the list.
    for (StoreObjectView objectView : new ArrayList<>(mViewsToReload)) {
      // Inactive views are skipped but stay in the queue for a later call.
      if (!objectView.activated())
        continue;

      objectView.disappearSubviews();
      objectView.reloadData();
    }
  }

  @Override
  public void sortShowcaseViews() {
    String defaultSortKey = StoreCatalog.getSortKeyForSortType(mSortType);
    StoreCatalog.ShowcaseSortOrder defaultSortOrder = mSortOrder;

    for (ShowcaseObjectView showcaseView : getShowcaseViewsSortable()) {
      String sortKey = defaultSortKey;
      StoreCatalog.ShowcaseSortOrder sortOrder = defaultSortOrder;

      // A view's own sort key, and any order other than NOORDER, override the container's; a view
      // with a null key and NOORDER uses both container values.
      if (showcaseView.getSortKey() != null)
        sortKey = showcaseView.getSortKey();
      if (showcaseView.getSortOrder() != StoreCatalog.ShowcaseSortOrder.NOORDER)
        sortOrder = showcaseView.getSortOrder();

      showcaseView.sortBySortKey(sortKey, sortOrder);
    }
  }

  protected void saveRecentSortType() {
    String key = String.format("%s:RecentSortType", getUserDefaultsKey());
    SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
    SharedPreferences.Editor editor = userDefaults.edit();
    editor.putString(key, mSortType.name());
    editor.apply();
  }

  protected void restoreRecentSortType() {
    String key = String.format("%s:RecentSortType", getUserDefaultsKey());
    SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
    String sortType = userDefaults.getString(key, null);
    if (sortType != null) {
      // valueOf throws IllegalArgumentException when the stored name matches no constant.
      mSortType = StoreCatalog.ShowcaseSortType.valueOf(sortType);
    }
  }

  protected void saveRecentSortOrder() {
    String key = String.format("%s:RecentSortOrder", getUserDefaultsKey());
    SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
    SharedPreferences.Editor editor = userDefaults.edit();
    editor.putString(key, mSortOrder.name());
    editor.apply();
  }

  private void restoreRecentSortOrder() {
    String key = String.format("%s:RecentSortOrder", getUserDefaultsKey());
    SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
    String sortOrder = userDefaults.getString(key, null);
    if (sortOrder != null) {
      mSortOrder = StoreCatalog.ShowcaseSortOrder.valueOf(sortOrder);
    }
  }

  @Override
  public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    super.sbmlViewDidFinishLoading(sbmlView);

    // Restores the saved values before sorting, so showcase views loaded with the page follow the
    // last choice; nothing is saved at this point.
    restoreRecentSortType();
    restoreRecentSortOrder();

    sortShowcaseViews();
  }

  @Override
  public void release() {
    super.release();
  }
}
