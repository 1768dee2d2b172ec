package net.jalsavo.storebase;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreFileStorage;

import org.liquidplayer.javascript.JSException;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Base controller for store screens. It receives store, cloud, storage, audio and touch callbacks,
 * and many of them are empty. Pending review and display-unit requests are handled through
 * one-shot handlers that unfreeze the UI when they finish.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        BKTouchResponder,
        StoreViewBaseControllerExport {

  /**
   * Alert tags that tell the two kinds of alert apart in didClickButtonAtIndex. They must stay
   * distinct.
   */
  private static final int RESTORE_PURCHASES = 1001;
  private static final int SIMPLE_ACTION = 9999;

  protected ArrayList<StoreContainerView> mContainerStack;
  protected StoreCatalog mCatalog;
  protected StoreCatalogBaseView mCatalogView;
  protected StorePopupBaseView mPopupView;

  protected BKAudioPlayer mAudioPlayer;
  protected BKAudioRecorder mAudioRecorder;
  protected BKAudioPlayer mBgmPlayer;

  protected PapyrusActionPrompt mActionPrompt;
  protected PapyrusActionDispatcher mActionDispatcher;

  /**
   * One-shot callback for a pending review inquiry. Only the review inquiry callbacks clear it.
   */
  protected RunBlock mHandlerForReview;

  /**
   * True only while this controller awaits a user-data save. It gates the save callbacks.
   */
  protected boolean mSubmittingToCloud;
  protected RunBlock mHandlerForDisplayUnit;


  // MainCloud.CloudObserver methods
  @Override
  public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String identifier, int error) {

  }

  @Override
  public void cloudDidInquireRecentLocationForItem(
          MainCloud cloud, long location, long readingTime, Date readingDate, CloudItem item, String episode) {

  }

  @Override
  public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

  }

  @Override
  public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long readingTime, Date readingDate, CloudItem item, String episode) {

  }

  @Override
  public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episode, int error) {

  }

  @Override
  public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    // The handler is one-shot. It is cleared on success and on failure, so a repeated callback
    // cannot run it twice. The UI is unfrozen before the handler runs, so a handler that freezes
    // again stays frozen.
    if (mHandlerForReview != null) {
      unfreeze();
      mHandlerForReview.run(review);
    }
    mHandlerForReview = null;
  }

  @Override
  public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {
    if (mHandlerForReview != null) {
      unfreeze();
      // On failure the handler gets a null review, so handlers must accept null.
      mHandlerForReview.run(null);
    }
    mHandlerForReview = null;
  }

  @Override
  public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item) {
    // On success the pending action and script run with a null result. On failure both are
    // cancelled so they never fire later.
    unfreeze();
    reloadReadingsView();

    performActionWhenDoneWithResult(null);
    performScriptWhenDoneWithResult(null);
  }

  @Override
  public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int error) {
    unfreeze();

    cancelScheduledActionWhenDone();
    cancelScheduledScriptWhenDone();
  }

  @Override
  public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> localMarks, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> localMarks, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int error) {

  }

  @Override
  public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int errorCode) {

  }

  @Override
  public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> localSteps, CloudItem item, int error) {

  }

  @Override
  public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item) {

  }

  @Override
  public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem item, int error) {

  }

  @Override
  public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo) {

  }

  @Override
  public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error) {

  }

  @Override
  public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo) {

  }

  @Override
  public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error) {

  }

  @Override
  public void cloudDidInquireProfileImage(MainCloud cloud, Bitmap profileImage) {

  }

  @Override
  public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error) {

  }

  @Override
  public void cloudDidSaveProfileImage(MainCloud cloud, Bitmap profileImage) {

  }

  @Override
  public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, Bitmap profileImage, int error) {

  }

  @Override
  public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, final String identifier) {
    if (mHandlerForDisplayUnit != null) {
      // The identifier must be final because it is read inside this anonymous map initializer.
      HashMap<String, Object> dataDict = new HashMap<String, Object>() {{
        put("id", identifier);
        put("has-own-sbml", "yes");
      }};

      // Create a fake DisplayUnit instance
      DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", "cloud", dataDict);

      unfreeze();
      mHandlerForDisplayUnit.run(displayUnit);
    }
    mHandlerForDisplayUnit = null;
  }

  @Override
  public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int error) {
    // Unlike the review failure, the display-unit handler is dropped without being called. The
    // only visible effect is the unfreeze.
    if (mHandlerForDisplayUnit != null) {
      unfreeze();
    }
    mHandlerForDisplayUnit = null;
  }

  @Override
  public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier) {
    // Only a submission flagged by this controller shows the message, unfreezes and runs the
    // pending action. Saves started elsewhere pass through silently.
    if (mSubmittingToCloud) {
      String message = BKResources.getLocalizedString(R.string.msg_cloud_034, "내용이 등록되었습니다.");
      showMessage(message);

      unfreeze();

      performActionWhenDoneWithResult(null);
      performScriptWhenDoneWithResult(null);

      // Cleared after either outcome, so only the first save callback acts on a submission.
      mSubmittingToCloud = false;
    }
  }

  @Override
  public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int error) {
    if (mSubmittingToCloud) {
      String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
      alertMessageWithError(message, error);

      unfreeze();

      cancelScheduledActionWhenDone();
      cancelScheduledScriptWhenDone();

      mSubmittingToCloud = false;
    }
  }

  @Override
  public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {

  }

  @Override
  public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {

  }


  // MyBooksStorage.Delegate methods
  @Override
  public void myBooksStorageWillStartDownloadItem(MyBooksStorage storage, MyBooksItem item, long totalLength) {
    updateCatalogView();
  }

  @Override
  public void myBooksStorageDidReceivePortionOfItem(MyBooksStorage storage, MyBooksItem item, long currentLength) {

  }

  @Override
  public void myBooksStorageDidFinishDownloadItem(MyBooksStorage storage, MyBooksItem item) {
    updateCatalogView();
  }

  @Override
  public void myBooksStorageDidFailToDownloadItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {
    // A 404 leads to the restore-purchases prompt instead of an error alert.
    if (error == 404) {
      // File not found: prompt to restore purchases
      promptToRestorePurchases();
      updateCatalogView();
    } else {
      // Error 206 shows no alert. The catalog is still refreshed on every branch.
      if (error != 206) {
        String message = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
        message = String.format(message, item.getTitle());
        // For -1001 the network message replaces the title message, so the item title is not
        // shown.
        if (error == -1001) {
          message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
        }
        alertMessageWithError(message, error);
      }
      updateCatalogView();
    }
  }

  @Override
  public void myBooksStorageDidUpdateLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {

  }

  @Override
  public void myBooksStorageDidFailToUpdateLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error) {

  }

  @Override
  public void myBooksStorageDidSaveLocationForItem(MyBooksStorage storage, MyBooksItem item, String episode) {

  }

  @Override
  public void myBooksStorageDidFailToSaveLocationForItemWithError(MyBooksStorage storage, MyBooksItem item, String episode, int error) {

  }

  @Override
  public void myBooksStorageDidSyncMarksForItem(MyBooksStorage storage, MyBooksItem item) {

  }

  @Override
  public void myBooksStorageDidFailToSyncMarksForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {

  }

  @Override
  public void myBooksStorageDidSyncReadingStepsForItem(MyBooksStorage storage, MyBooksItem item) {

  }

  @Override
  public void myBooksStorageDidFailToSyncReadingStepsForItemWithError(MyBooksStorage storage, MyBooksItem item, int error) {

  }

  @Override
  public void myBooksStorageDidFinishSyncToCloud(MyBooksStorage storage) {

  }

  @Override
  public void myBooksStorageDidFailToSyncToCloudWithError(MyBooksStorage storage, int error) {

  }

  @Override
  public void myBooksStorageDidDiscardExpiryItems(MyBooksStorage storage) {

  }


  // StoreFileStorage.Delegate methods
  @Override
  public void storeFileStorageWillStartDownloadFile(StoreFileStorage storage, StoreFile file, long totalLength) {
    updateCatalogView();
  }

  @Override
  public void storeFileStorageDidReceivePortionOfFile(StoreFileStorage storage, StoreFile file, long currentLength) {

  }

  @Override
  public void storeFileStorageDidFinishDownloadFile(StoreFileStorage storage, StoreFile file) {
    // The per-file pending action and script run before the catalog refresh.
    MainViewController mainViewController = getMainViewController();
    mainViewController.performActionWhenDoneForFile(file);
    mainViewController.performScriptWhenDoneForFile(file);

    updateCatalogView();
  }

  @Override
  public void storeFileStorageDidFailToDownloadFileWithError(StoreFileStorage storage, StoreFile file, int error) {
    if (error != 206) {
      String message = BKResources.getLocalizedString(R.string.msg_mybooks_003, "「%s」의 다운로드를 실패했습니다.");
      message = String.format(message, file.getFilename());
      if (error == -1001) {
        message = BKResources.getLocalizedString(R.string.msg_network_002, "네트워크 연결이 불안정하여 오류가 발생했습니다.");
      }
      alertMessageWithError(message, error);
    }
    updateCatalogView();
  }


  // BKAudioPlayer.Delegate methods
  @Override
  public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag) {
    // Only the BGM player loops. When it finishes and the store still wants BGM for the current
    // catalog, it rewinds to 0 and plays again. Every player's finish refreshes the catalog.
    if (audioPlayer == mBgmPlayer) {
      MainStore mainStore = getMainStore();
      if (mainStore.shouldPlayBGMForCatalog(mCatalog)) {
        // Play again
        mBgmPlayer.setCurrentTime(0);
        mBgmPlayer.play();
      }
    }
    updateCatalogView();
  }


  // BKAudioRecorder.Delegate methods
  @Override
  public void audioRecorderDidFinishRecordingSuccessfully(BKAudioRecorder audioRecorder, boolean flag) {
    updateCatalogView();
  }


  @Override
  protected void didClickButtonAtIndex(int buttonIndex, int alertViewTag) {
    if (alertViewTag == RESTORE_PURCHASES) {
      MainViewController mainViewController = getMainViewController();
      mainViewController.restorePurchases();
    } else if (alertViewTag == SIMPLE_ACTION) {
      // The button can be null. Then nothing fires, but the prompt is still cleared.
      PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(buttonIndex);
      if (button != null) {
        // The prompt's dispatcher, button and params are captured into finals here because
        // mActionPrompt is set to null below, before the delayed block runs.
        final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
        final PapyrusActionDispatcher dispatcher = mActionPrompt.getDispatcher();
        final PapyrusPromptButton button2 = button;

        // Wait a while and call didFireAction literally
        BaseKit.performBlockAfterDelay(10, new Runnable() {
          @Override
          public void run() {
            didFireAction(button2.getAction(), dispatcher, params);

            // The popup closes only after the action has fired. It stays open unless the button
            // params set close-popup, which defaults to false.
            boolean closePopup = params.boolValueForProperty("close-popup", false);
            if (closePopup) {
              dismissPopupView();
            }
          }
        });

        // These post steps run at once, so they always come before the delayed didFireAction. They
        // use the controller's own dispatcher, not the prompt's.
        performPostActionForParams(params, mActionDispatcher);
        performPostScriptForParams(params);
      }
      mActionPrompt = null;
    }
  }

  @Override
  public boolean isUserInteractionEnabled() {
    return true;
  }

  @Override
  public boolean canReceiveTouch() {
    return true;
  }

  @Override
  public void handleTouchEvent(MotionEvent touch) {
    // Masking strips the pointer index bits. ACTION_POINTER_UP stays a separate value, so only the
    // last finger lifting reaches touchesEnded.
    int action = touch.getAction() & MotionEvent.ACTION_MASK;
    switch (action) {
      case MotionEvent.ACTION_UP:
        touchesEnded(touch);
        break;
      default:
        break;
    }
  }

  @Override
  public void cancelTouchEvent(MotionEvent touch) {

  }

  @Override
  public void touchesBegan(MotionEvent touch) {

  }

  @Override
  public void touchesMoved(MotionEvent touch) {

  }

  @Override
  public void touchesEnded(MotionEvent touch) {
    // A touch that ends outside the topmost container's detail area dismisses the detail view.
    if (touch.getPointerCount() > 0) {
      StoreContainerView containerView = getTopmostContainerView();

      // Convert the touch coordinates and run hit test
      Point pt = BKView.getLocationInView(touch, containerView.getDetailContainer());
      if (!containerView.getDetailContainer().getBounds().contains(pt)) {
        dismissDetailView();
      }
    }
  }

  @Override
  public void touchesCancelled(MotionEvent touch) {

  }


  @Override
  public void didReceiveMemoryWarning() {
    super.didReceiveMemoryWarning();

    // Discard the caches of all stored views
    for (StoreContainerView containerView : mContainerStack) {
      ArrayList<StoreBaseView> detailStack = containerView.getDetailStack();
      for (StoreBaseView detailView : detailStack) {
        detailView.discardCaches();
      }
      containerView.discardCaches();
    }

    ArrayList<StoreBaseView> detailStack = mCatalogView.getDetailStack();
    for (StoreBaseView detailView : detailStack) {
      detailView.discardCaches();
    }

    if (mPopupView != null) {
      mPopupView.discardCaches();
    }

    mCatalogView.discardCaches();
  }

  @Override
  public void release() {
    super.release();

    // All three players are released after super and must be non-null here.
    mAudioPlayer.release();
    mAudioRecorder.release();
    mBgmPlayer.release();
  }


  //////////////////////////////////////////////////////////////////////////////////////
  // SBML Scripting
  //////////////////////////////////////////////////////////////////////////////////////
  public static class Bridge extends JSObject implements Export {

    private StoreViewBaseController mController;
    private boolean mActivated;

    public Bridge(BKScriptContext context, StoreViewBaseController controller) throws JSException {
      super(context, Export.class);
      mController = controller;
      mActivated = true;
    }

    public void deactivate() {
      synchronized (this) {
        mActivated = false;
      }
    }

    // Export
    @Override
    public void action(String name, JSValue dataDict) {
      synchronized (this) {
        if (mActivated) {
          mController.scriptDidFireAction((BKScriptContext)context, name, toDictionary(dataDict));
        }
      }
    }

    @Override
    public void points(String objectId, JSValue handler) {
      synchronized (this) {
        if (mActivated) {
          mController.scriptPointsForIdentifier((BKScriptContext)context, objectId, handler);
        }
      }
    }

    @Override
    public void membership(String productId, JSValue handler) {
      synchronized (this) {
        if (mActivated) {
          mController.scriptMembershipForIdentifier((BKScriptContext)context, productId, handler);
        }
      }
    }

    @Override
    public PapyrusObjectView.Bridge object(String objectRef) {
      synchronized (this) {
        return mActivated ? mController.scriptObjectForIdentifier((BKScriptContext)context, objectRef) : null;
      }
    }

    @Override
    public StoreBaseView.Bridge view(String viewName) {
      synchronized (this) {
        return mActivated ? mController.scriptViewForIdentifier((BKScriptContext)context, viewName) : null;
      }
    }

    @Override
    public StoreCatalog.Bridge catalog(String rangeName) {
      synchronized (this) {
        return mActivated ? mController.scriptCatalogForIdentifier((BKScriptContext)context, rangeName) : null;
      }
    }

    @Override
    public MyBooksItemList.Bridge bookcase(String categoryName) {
      synchronized (this) {
        return mActivated ? mController.scriptBookcaseForIdentifier((BKScriptContext)context, categoryName) : null;
      }
    }

    @Override
    public Object data(String key, String identifier) {
      synchronized (this) {
        return mActivated ? mController.scriptDataForKeyWithIdentifier((BKScriptContext)context, key, identifier) : null;
      }
    }

    @Override
    public Object module(String group, JSValue id) {
      synchronized (this) {
        // A module id that is not a JS string reaches the controller as null.
        return mActivated ? mController.scriptModuleForKey((BKScriptContext)context, group, toString(id)) : null;
      }
    }

    @Override
    public Object value(String key) {
      synchronized (this) {
        return mActivated ? mController.scriptValueForKey((BKScriptContext)context, key) : null;
      }
    }

    @Override
    public Object status(String key) {
      synchronized (this) {
        return mActivated ? mController.scriptStatusForKey((BKScriptContext)context, key) : null;
      }
    }

    /**
     * A missing JS value becomes a null map, not an empty one.
     */
    private HashMap<String,Object> toDictionary(JSValue value) {
      return value != null ? JSValueUtils.toDictionary(value) : null;
    }

    private String toString(JSValue value) {
      return value != null && value.isString().booleanValue() ? value.toString() : null;
    }

  } /* Bridge */

  /**
   * The methods scripts can call on the bridge. Bridge passes this interface to JSObject, so
   * anything added here must also be implemented there.
   */
  public interface Export {
    void action(String name, JSValue params);
    void points(String itemId, JSValue handler);
    void membership(String productId, JSValue handler);
    PapyrusObjectView.Bridge object(String objectRef);
    StoreBaseView.Bridge view(String viewName);
    StoreCatalog.Bridge catalog(String rangeName);
    MyBooksItemList.Bridge bookcase(String categoryName);
    Object data(String key, String identifier);
    Object module(String group, JSValue id);
    Object value(String key);
    Object status(String key);
  }

} /* End of StoreViewBaseController */
