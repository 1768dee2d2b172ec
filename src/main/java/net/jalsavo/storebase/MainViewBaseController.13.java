package net.jalsavo.storebase;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKMainViewController;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.payment.JalsavoIabHelper;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.venders.adcolony.AdColonyStore;
import net.jalsavo.papyrus.venders.unityads.UnityAdsStore;
import net.jalsavo.papyrus.venders.vungle.VungleStore;

/**
 * This class is a BASE controller of the main view.
 */
public class MainViewBaseController extends BKMainViewController implements
    MainStore.StoreObserver,
    MainCloud.CloudObserver,
    MainTracker.TrackerObserver,
    ArticleStore.StoreObserver,
    UnityAdsStore.UnityAdsObserver,
    AdColonyStore.AdColonyObserver,
    VungleStore.VungleStoreObserver,
    MyBooksStorage.Delegate,
    StoreFileStorage.Delegate,
    UserSuggestHelper.Delegate,
    JalsavoIabHelper.Delegate,
    PaymentViewBaseController.Delegate,
    AdultViewBaseController.Delegate,
    PapyrusBookViewController.Delegate,
    PapyrusContentsView.Delegate,
    PapyrusMarksView.Delegate {

  /**
   * Read by the token and invoice handlers: when true, they re-show the processing freeze before
   * the invoices are handled.
   */
  protected boolean mIsFreezing;
  /**
   * While true, the first fetch failure shows one alert and clears this flag. Later failures in
   * the same query only unfreeze, so several failed lookups raise a single alert.
   */
  protected boolean mQueryingData;

  /**
   * Told about every coupon, reward and purchase after its invoices are handled. The handlers
   * dereference it without a null check, so it must be set before any store callback arrives.
   */
  protected UserSuggestHelper mSuggestHelper;

  //============================================================================
  // MainStore.StoreObserver
  //============================================================================

  @Override public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {
    // A 409 uses the event's done message rather than its fail message. It falls back to the
    // localized text when the event has none.
    if (error == 409) {
      String message = event.getDoneMessage();
      if (message == null)
        message = BKResources.getLocalizedString(R.string.msg_store_008, "이미 이벤트에 참여하셨습니다.");
      alertMessageWithError(message, error);
    }
    else if (error == 406) {
      // A 406 always shows the fixed localized text without the error code, whatever the event
      // carries.
      String message = BKResources.getLocalizedString(R.string.msg_store_010, "이벤트 기간이 아니거나 마감된 이벤트입니다.");
      alertMessage(message);
    }
    else {
      String message = event.getFailMessage();
      if (message == null)
        message = BKResources.getLocalizedString(R.string.msg_store_009, "이벤트 참여 중 오류가 발생했습니다.");
      alertMessageWithError(message, error);
    }
    // Every branch releases the freeze and drops the pending action and script, so nothing
    // scheduled for a successful submit runs after a failure.
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidRegisterCoupon(MainStore store,
                                               StoreCoupon coupon,
                                               final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    // The freeze stays up until the invoice handler finishes. It is released only inside the
    // handler below.
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        // The handler's param must be a non-null Boolean. A null would throw on unboxing before
        // the freeze is released.
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_011, "쿠폰이 등록되었습니다.");
        showMessage(message);

        // When the invoice handling reports that reloading can be skipped, the library and
        // purchase views are left as they are. The catalog is still updated either way.
        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didRegisterCouponWithInvoices(invoices);

        // Unfreeze comes before the done action and script, so these run with the UI already
        // released.
        unfreeze();
        performActionWhenDoneWithResult(null);
        // The script receives the same invoice list that was passed to the handler, under the key
        // "invoices". The action receives null.
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidFailToRegisterCouponWithError(MainStore store,
                                                              StoreCoupon coupon,
                                                              int error) {
    // A 450 shows the fixed localized text without the error code. Other codes are shown alongside
    // the message.
    if (error == 450) {
      String message = BKResources.getLocalizedString(R.string.msg_store_013, "이미 쿠폰을 등록하셨습니다.");
      alertMessage(message);
    }
    else {
      String message = BKResources.getLocalizedString(R.string.msg_store_012, "쿠폰 등록에 실패했습니다.");
      alertMessageWithError(message, error);
    }
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidExchangeCoupon(MainStore store,
                                               StoreCoupon coupon,
                                               final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_014, "쿠폰이 교환되었습니다.");
        showMessage(message);

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didExchangeCouponWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidFailToExchangeCouponWithError(MainStore store,
                                                              StoreCoupon coupon,
                                                              int error) {
    // A 450 and every other code both show a message without the error code here, unlike the
    // coupon registration failure.
    if (error == 450) {
      String message = BKResources.getLocalizedString(R.string.msg_store_016, "이미 쿠폰을 교환하셨습니다.");
      alertMessage(message);
    }
    else {
      String message = BKResources.getLocalizedString(R.string.msg_store_014, "쿠폰 교환에 실패했습니다.");
      alertMessage(message);
    }
    // Same cleanup as the other failures: release the freeze, then cancel whatever was scheduled
    // to run on success.
    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override public void storeDidReceiveRewardForAd(MainStore store,
                                                   StoreAd ad,
                                                   final ArrayList<PaymentInvoice> invoices) {
    String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
    freezeWithMessage(message);

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        String message = BKResources.getLocalizedString(R.string.msg_store_017, "리워드가 지급되었습니다.");
        showMessage(message);

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didReceiveRewardForAdWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  /**
   * Every reward failure code gets the same message, with the code attached.
   */
  @Override public void storeDidFailToReceiveRewardForAdWithError(MainStore store,
                                                                  StoreAd ad,
                                                                  int error) {
    String message = BKResources.getLocalizedString(R.string.msg_store_018, "리워드 지급에 실패했습니다.");
    alertMessageWithError(message, error);

    unfreeze();
    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  /**
   * Points consumption failure does nothing here. It neither unfreezes nor cancels the scheduled
   * action or script.
   */
  @Override public void storeDidFailToConsumePointsWithError(MainStore store,
                                                             StorePoints points,
                                                             int error) {
  }

  /**
   * A single membership inquiry only refreshes the catalog. The full list goes through
   * didUpdateMemberships instead.
   */
  @Override public void storeDidInquireMembershipForIdentifier(MainStore store,
                                                               String productIdentifier,
                                                               MembershipInvoice invoice) {
    updateCatalogView();
  }

  @Override public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store,
                                                                              String productIdentifier,
                                                                              int error) {
  }

  @Override public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {
    didUpdateMemberships();
  }

  @Override public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {
  }

  /**
   * A single points inquiry only refreshes the catalog. The full list goes through didUpdatePoints
   * instead.
   */
  @Override public void storeDidInquirePointsForIdentifier(MainStore store,
                                                           String productIdentifier,
                                                           PointsInvoice invoice) {
    updateCatalogView();
  }

  @Override public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store,
                                                                          String productIdentifier,
                                                                          int error) {
  }

  @Override public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {
    didUpdatePoints();
  }

  @Override public void storeDidFailToInquirePointsWithError(MainStore store, int error) {
  }

  @Override public void storeDidInquireAdult(MainStore store, boolean adult) {
  }

  @Override public void storeDidFailToInquireAdultWithError(MainStore store, int error) {
  }

  @Override public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, final ArrayList<PaymentInvoice> invoices) {
    // The processing message is shown only if a freeze is already in effect. The handler below
    // unfreezes in both cases.
    if (mIsFreezing) {
      String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
      freezeWithMessage(message);
    }

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        // Same completion order as the coupon and reward paths, reported to the suggest helper as
        // a purchase.
        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  @Override public void storeDidProcessInvoiceWithInvoices(MainStore store,
                                                           PaymentInvoice invoice,
                                                           final ArrayList<PaymentInvoice> invoices) {
    // Same as token processing: the message is re-shown only when a freeze is already active.
    if (mIsFreezing) {
      String message = BKResources.getLocalizedString(R.string.info_processing, "처리 중...");
      freezeWithMessage(message);
    }

    didReceiveInvoicesWithHandler(invoices, new RunBlock() {
      public void run(Object param) {
        boolean ignoreReloading = (Boolean)param;

        if (!ignoreReloading) {
          reloadMyBooksView();
          reloadPurchasesView();
        }
        updateCatalogView();
        mSuggestHelper.didPurchaseProductsWithInvoices(invoices);

        unfreeze();
        performActionWhenDoneWithResult(null);
        performScriptWhenDoneWithResult(new HashMap<String, Object>() {{
          put("invoices", invoices);
        }});
      }
    });
  }

  /**
   * Successful fetches do nothing in this base class. Only their failures are handled, to report
   * the error and release the freeze.
   */
  @Override public void storeDidReceiveProductForIdentifier(MainStore store,
                                                            StoreProduct product,
                                                            String identifier) {
  }

  @Override public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store,
                                                                           String identifier,
                                                                           int error) {
    // The alert is raised only for a query in progress, and only once, since the flag is cleared
    // right after.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      // A -1001 swaps the generic failure text for the network message. The code is still attached
      // to the alert.
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    // Unfreeze runs even when no query was in progress, so a freeze from another source is
    // released by any fetch failure.
    unfreeze();
  }

  @Override public void storeDidReceiveProductListForIdentifiers(MainStore store,
                                                                 ArrayList<StoreProduct> productList,
                                                                 ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store,
                                                                                ArrayList<String> identifiers,
                                                                                int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {
  }

  @Override public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {
  }

  @Override public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveItemListForProductIdentifier(MainStore store,
                                                                    ArrayList<StoreItem> itemList,
                                                                    String productIdentifier) {
  }

  @Override public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store,
                                                                                   String productIdentifier,
                                                                                   int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {
  }

  @Override public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }

  @Override public void storeDidReceiveMembershipListForIdentifiers(MainStore store,
                                                                    ArrayList<StoreMembership> membershipList,
                                                                    ArrayList<String> identifiers) {
  }

  @Override public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store,
                                                                                   ArrayList<String> identifiers,
                                                                                   int error) {
    // Same single-alert rule and -1001 substitution as the product fetch failure.
    if (mQueryingData) {
      String message = BKResources.getLocalizedString(R.string.msg_store_999, "요청을 완료할 수 없습니다.");
      if (error == -1001)
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");

      alertMessageWithError(message, error);
      mQueryingData = false;
    }
    unfreeze();
  }
}
