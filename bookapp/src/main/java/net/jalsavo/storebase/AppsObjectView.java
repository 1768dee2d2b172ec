/*
 * Showcase view listing the apps named in the cloud's app list, turned into cached display units
 * and optionally sorted by title. Setting a non-null owner fetches the MainCloud instance that
 * reloadData, didActivate and didDeactivate then use, so the owner must be set first. reloadData
 * asks the cloud for the app list at most once at a time, and while that request is pending the
 * view exposes LOADING in its environment. The view registers as a cloud observer between
 * didActivate and didDeactivate and acts only on the app-list success and failure callbacks.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreProduct;

public class AppsObjectView extends ShowcaseObjectView implements MainCloud.CloudObserver {
  
  /**
   * Set in setOwner; null until a non-null owner is given.
   */
  protected MainCloud mMainCloud;
  /**
   * True from the inquireAppList call until an app-list success or failure callback; it blocks
   * repeat requests and drives the LOADING flag.
   */
  protected boolean mInquiringApps;
  /**
   * From the "filter" property with default "all", passed to isAppFiltered.
   */
  private String mFilter;
  /**
   * From "shows-master-apps", default false; when false, master apps are left out of the list.
   */
  private boolean mShowsMasterApps;
  
  /**
   * Apps backing the display units, filtered then possibly sorted; buildDisplayUnits replaces it
   * wholesale, and the indexes the display-unit getters receive refer to it.
   */
  protected ArrayList<StoreApp> mApps;
  
  public AppsObjectView(Context context, Rect frame) {
    super(context, frame);
  }
  
  @Override
  protected void initAttributes() {
    super.initAttributes();
    // Created here so getNumberOfDisplayUnits sees an empty list before the first build.
    mApps = new ArrayList<StoreApp>();
  }
  
  //---------------------------------------------------------------------------
  // Properties
  //---------------------------------------------------------------------------
  
  @Override
  public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
    super.setObject(object, helper);
    mFilter = valueForProperty("filter", "all");
    mShowsMasterApps = boolValueForProperty("shows-master-apps", false);
  }
  
  //---------------------------------------------------------------------------
  // View Lifecycle
  //---------------------------------------------------------------------------
  
  @Override
  public void setOwner(View owner) {
    // A null owner keeps the previous cloud reference.
    super.setOwner(owner);
    if (owner != null) {
      mMainCloud = getMainCloud();
    }
  }
  
  @Override
  public void reloadData() {
    // A reload while a request is pending skips the request but still rebuilds from the cloud's
    // current list.
    if (!mInquiringApps) {
      mMainCloud.inquireAppList();
      mInquiringApps = true;
    }
    super.reloadData();
  }
  
  @Override
  protected void didActivate() {
    super.didActivate();
    // Pairs with removeObserver in didDeactivate; both use mMainCloud, so a non-null owner must be
    // set before activation.
    mMainCloud.addObserver(this);
  }
  
  @Override
  protected void didDeactivate() {
    super.didDeactivate();
    mMainCloud.removeObserver(this);
  }
  
  //---------------------------------------------------------------------------
  // View Environment
  //---------------------------------------------------------------------------
  
  @Override
  public HashMap<String, String> getEnvironment() {
    HashMap<String, String> environment = super.getEnvironment();
    // Templates can test LOADING while the app list is requested; otherwise the key is absent
    // rather than set to another value.
    if (mInquiringApps) {
      environment.put("LOADING", "yes");
    }
    return environment;
  }
  
  //---------------------------------------------------------------------------
  // Content Data Management
  //---------------------------------------------------------------------------
  
  @Override
  protected void buildDisplayUnits() {
    ArrayList<StoreApp> apps = new ArrayList<StoreApp>();
    // Walks the cloud's identifiers in order, dropping those the store has no app for and those
    // isAppFiltered rejects; the new list replaces mApps in one assignment.
    for (String identifier: mMainCloud.getAppList()) {
      StoreApp app = mMainStore.getAppForIdentifier(identifier);
      if (app != null && isAppFiltered(app, mFilter)) {
        apps.add(app);
      }
    }
    mApps = apps;
  }
  
  @Override
  protected void sortDisplayUnits() {
    // Only a "title" sort key yields a comparator; for any other key mApps keeps the cloud's
    // order.
    Comparator<StoreApp> comparator = getComparatorForSortRule(getSortRule());
    if (comparator != null) {
      Collections.sort(mApps, comparator);
    }
  }
  
  /**
   * The whole app list arrives in one reply, so there is nothing further to page in.
   */
  @Override
  protected void requestMoreCells() {
    // do nothing.
  }
  
  @Override
  protected int getNumberOfDisplayUnits() {
    return mApps.size();
  }
  
  @Override
  protected DisplayUnit getDisplayUnitAtIndex(int index) {
    StoreApp app = mApps.get(index);
    return getDisplayUnitForApp(app);
  }
  
  @Override
  protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
    // Builds one unit per index in the range, in order; the range must lie within mApps.
    IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
    final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
    indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
      @Override
      public void run(int index, BooleanPtr stop) {
        StoreApp app = mApps.get(index);
        displayUnits.add(getDisplayUnitForApp(app));
      }
    });
    return displayUnits;
  }
  
  protected boolean isAppFiltered(StoreApp app, String filter) {
    // Keeps an app only if it is not the running app itself, is not private, and is either not a
    // master app or master apps are shown; with shows-master-apps false, a public master app is
    // dropped.
    PapyrusAppInfo appInfo = PapyrusAppInfo.getSharedInfo();
    return !app.getIdentifier().equals(appInfo.getAppID()) &&
        !app.isPrivate() && (
        mShowsMasterApps || !app.isMaster());
  }
  
  protected DisplayUnit getDisplayUnitForApp(StoreApp app) {
    HashMap<String, Object> dataDict = new HashMap<String, Object>();
    // Units are keyed by "APPS:" plus the app identifier, e.g. "APPS:reader", so each app reuses
    // one cached unit across rebuilds and a cached unit keeps the title it was first built with.
    final String identifier = String.format("APPS:%s", app.getIdentifier());
    DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
    if (displayUnit == null) {
      dataDict.put("id", identifier);
      dataDict.put("app", app.getIdentifier());
      dataDict.put("title", app.getTitle());
      displayUnit = new DisplayUnit(identifier, "showcase", "apps", dataDict);
      cacheDisplayUnit(displayUnit);
    }
    return displayUnit;
  }
  
  protected Comparator<StoreApp> getComparatorForSortRule(final CatalogSortRule sortRule) {
    Comparator<StoreApp> comparator = null;
    // A null sort key is treated as empty, which yields no comparator.
    String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";
    if (sortKey.equals("title")) {
      comparator = new Comparator<StoreApp>() {
        @Override
        public int compare(StoreApp app1, StoreApp app2) {
          // DESCENDING swaps the operands; any other order sorts titles ascending by
          // String.compareTo, which is case-sensitive, so "Zebra" comes before "apple".
          return sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ?
              app2.getTitle().compareTo(app1.getTitle()) : app1.getTitle().compareTo(app2.getTitle());
        }
      };
    }
    return comparator;
  }
  
  //---------------------------------------------------------------------------
  // === MainCloud Observation ===
  //---------------------------------------------------------------------------
  
  @Override
  public void cloudDidRegisterViaChannel(
      MainCloud cloud,
      String channel,
      HashMap<String, Object> params) {
    
  }
  
  /**
   * Most cloud callbacks are left empty here; only the app-list success and failure overloads
   * without a context argument change this view.
   */
  @Override
  public void cloudDidFailToRegisterViaChannelWithError(
      MainCloud cloud,
      String channel,
      int error) {
  }
  
  @Override
  public void cloudDidLoginViaChannel(
      MainCloud cloud,
      String channel,
      CloudSession session) {
    
  }
  
  @Override
  public void cloudDidFailToLoginViaChannelWithError(
      MainCloud cloud,
      String channel,
      int error) {
    
  }
  
  @Override
  public void cloudDidVerifyUserForChannel(
      MainCloud cloud,
      String channel,
      HashMap<String, Object> params) {
    
  }
  
  @Override
  public void cloudDidFailToVerifyUserForChannelWithError(
      MainCloud cloud,
      String channel,
      int error) {
    
  }
  
  @Override
  public void cloudDidRequestToActivate(MainCloud cloud) {
    
  }
  
  @Override
  public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error) {
    
  }
  
  @Override
  public void cloudDidResetPasswordForEmail(
      MainCloud cloud,
      String email) {
    
  }
  
  @Override
  public void cloudDidFailToResetPasswordForEmailWithError(
      MainCloud cloud,
      String email,
      int error) {
    
  }
  
  @Override
  public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session) {
    
  }
  
  @Override
  public void cloudDidInquireDeviceList(
      MainCloud cloud,
      ArrayList<CloudDevice> deviceList) {
    
  }
  
  @Override
  public void cloudDidFailToInquireDeviceListWithError(
      MainCloud cloud,
      int error) {
    
  }
  
  @Override
  public void cloudDidRegisterDevice(
      MainCloud cloud,
      CloudDevice device) {
    
  }
  
  @Override
  public void cloudDidFailToRegisterDeviceWithError(
      MainCloud cloud,
      CloudDevice device,
      int error) {
    
  }
  
  @Override
  public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device) {
    
  }
  
  @Override
  public void cloudDidFailToUnregisterDeviceWithError(
      MainCloud cloud,
      CloudDevice device,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireDevice(
      MainCloud cloud,
      CloudDevice device,
      String status) {
    
  }
  
  @Override
  public void cloudDidFailToInquireDeviceWithError(
      MainCloud cloud,
      CloudDevice device,
      int error) {
    
  }
  
  @Override
  public void cloudDidRepairDevice(MainCloud cloud) {
    
  }
  
  @Override
  public void cloudDidFailToRepairDeviceWithError(
      MainCloud cloud,
      int error) {
    
  }
  
  @Override
  public void cloudDidRegisterPurchaseList(
      MainCloud cloud,
      HashMap<String, PurchaseInfo> purchaseList,
      HashMap<String, Integer> results) {
    
  }
  
  @Override
  public void cloudDidFailToRegisterPurchaseListWithError(
      MainCloud cloud,
      HashMap<String, PurchaseInfo> purchaseList,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquirePurchaseInfoForItem(
      MainCloud cloud,
      PurchaseInfo purchaseInfo,
      StoreProduct product,
      CloudItem item) {
  }
  
  @Override
  public void cloudDidFailToInquirePurchaseInfoForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  /**
   * The overloads that take a context string are left empty; this view acts on the ones without it
   * below.
   */
  @Override
  public void cloudDidInquireAppList(
      MainCloud cloud,
      ArrayList<String> list,
      String context) {
    
  }
  
  @Override
  public void cloudDidFailToInquireAppListWithError(
      MainCloud cloud,
      String context,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireAppList(
      MainCloud cloud,
      ArrayList<String> appList) {
    
    // reloadData runs while mInquiringApps is still true, so it rebuilds from the new list without
    // starting another request; clearing the flag afterwards stops a request loop.
    if (!destroyed()) {
      reloadData();
    }
    // Cleared even for a destroyed view so no request is marked pending.
    mInquiringApps = false;
    if (!destroyed()) {
      // Runs after the flag is cleared so the empty view is updated with the request marked
      // finished.
      updateEmptyView();
    }
  }
  
  @Override
  public void cloudDidFailToInquireAppListWithError(
      MainCloud cloud,
      int error) {
    
    // On failure mApps is left as it was; clearing the flag lets the next reloadData ask again.
    mInquiringApps = false;
    if (!destroyed()) {
      updateEmptyView();
    }
  }
  
  @Override
  public void cloudDidInquireItemList(
      MainCloud cloud,
      ArrayList<CloudItem> itemList,
      int version) {
  }
  
  @Override
  public void cloudDidFailToInquireItemListWithError(
      MainCloud cloud,
      int error) {
  }
  
  @Override
  public void cloudDidInquireItemList(
      MainCloud cloud,
      ArrayList<CloudItem> itemList,
      String identifier) {
    
  }
  
  @Override
  public void cloudDidFailToInquireItemListWithError(
      MainCloud cloud,
      String identifier,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireRecentLocationForItem(
      MainCloud cloud,
      long location,
      long volume,
      Date readingDate,
      CloudItem item,
      String channel) {
    
  }
  
  @Override
  public void cloudDidFailToInquireRecentLocationForItemWithError(
      MainCloud cloud,
      CloudItem item,
      String channel,
      int error) {
    
  }
  
  @Override
  public void cloudDidSaveRecentLocationForItem(
      MainCloud cloud,
      long location,
      long volume,
      Date readingDate,
      CloudItem item,
      String channel) {
    
  }
  
  @Override
  public void cloudDidFailToSaveRecentLocationForItemWithError(
      MainCloud cloud,
      CloudItem item,
      String channel,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireReviewForItem(
      MainCloud cloud,
      PapyrusReview review,
      CloudItem item) {
    
  }
  
  @Override
  public void cloudDidFailToInquireReviewForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  @Override
  public void cloudDidSaveReviewForItem(
      MainCloud cloud,
      PapyrusReview review,
      CloudItem item) {
    
  }
  
  @Override
  public void cloudDidFailToSaveReviewForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireMarksForItem(
      MainCloud cloud,
      ArrayList<PapyrusMark> marks,
      CloudItem item,
      int version) {
    
  }
  
  @Override
  public void cloudDidFailToInquireMarksForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  @Override
  public void cloudDidSaveMarksForItem(
      MainCloud cloud,
      ArrayList<PapyrusMark> marks,
      CloudItem item,
      int version) {
    
  }
  
  @Override
  public void cloudDidFailToSaveMarksForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireReadingStepsForItem(
      MainCloud cloud,
      HashMap<String, PapyrusReadingStep> readingSteps,
      CloudItem item,
      int version) {
    
  }
  
  @Override
  public void cloudDidFailToInquireReadingStepsForItemWithError(
      MainCloud cloud,
      CloudItem item,
      int error) {
    
  }
  
  @Override
  public void cloudDidSaveReadingStepsForItem(
      MainCloud cloud,
      HashMap<String, PapyrusReadingStep> readingSteps,
      CloudItem item,
      int version) {
    
  }
  
  @Override
  public void cloudDidFailToSaveReadingStepsForItemWithError(
      MainCloud cloud,
      HashMap<String, PapyrusReadingStep> readingSteps,
      CloudItem item,
      int error) {
  }
  
  @Override
  public void cloudDidRecordActionForItem(
      MainCloud cloud,
      String action,
      CloudItem item) {
  }
  
  @Override
  public void cloudDidFailToRecordActionForItemWithError(
      MainCloud cloud,
      String action,
      CloudItem item,
      int error) {
  }
  
  @Override
  public void cloudDidInquireUserInfo(
      MainCloud cloud,
      UserInfo userInfo) {
    
  }
  
  @Override
  public void cloudDidFailToInquireUserInfoWithError(
      MainCloud cloud, int error) {
    
  }
  
  @Override
  public void cloudDidSaveUserInfo(
      MainCloud cloud,
      UserInfo userInfo) {
    
  }
  
  @Override
  public void cloudDidFailToSaveUserInfoWithError(
      MainCloud cloud,
      UserInfo userInfo,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireProfileImage(
      MainCloud cloud,
      Bitmap image) {
    
  }
  
  @Override
  public void cloudDidFailToInquireProfileImageWithError(
      MainCloud cloud,
      int error) {
    
  }
  
  @Override
  public void cloudDidSaveProfileImage(
      MainCloud cloud,
      Bitmap image) {
    
  }
  
  @Override
  public void cloudDidFailToSaveProfileImageWithError(
      MainCloud cloud,
      Bitmap image,
      int error) {
    
  }
  
  @Override
  public void cloudDidInquireUserDataForIdentifier(
      MainCloud cloud,
      HashMap<String, Object> userData,
      String identifier) {
  }
  
  @Override
  public void cloudDidFailToInquireUserDataForIdentifier(
      MainCloud cloud,
      String identifier,
      int error) {
  }
  
  @Override
  public void cloudDidSaveUserDataForIdentifier(
      MainCloud cloud,
      HashMap<String, Object> userData,
      String identifier) {
  }
  
  @Override
  public void cloudDidFailToSaveUserDataForIdentifier(
      MainCloud cloud,
      HashMap<String, Object> userData,
      String identifier,
      int error) {
  }
  
  @Override
  public void cloudDidSendInquiry(
      MainCloud cloud,
      UserInquiry userInquiry) {
    
  }
  
  @Override
  public void cloudDidFailToSendInquiryWithError(
      MainCloud cloud,
      UserInquiry userInquiry,
      int error) {
  }
  
}
