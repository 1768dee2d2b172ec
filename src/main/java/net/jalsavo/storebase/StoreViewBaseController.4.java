package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKTouchResponder;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Store screen controller that routes actions fired from its views. It either handles them here or
 * forwards them to the main view controller.
 */
public class StoreViewBaseController extends SubViewController implements MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, BKTouchResponder, StoreViewBaseControllerExport {

	protected StoreCatalog mCatalog;
	protected StorePopupBaseView mPopupView;
	protected ArrayList<StoreContainerView> mContainerStack;
	protected boolean mDownloadingCatalog;
	protected PapyrusActionDispatcher mActionDispatcher;
	protected PapyrusActionPrompt mActionPrompt;

	/**
	 * Every action enters here, and at most one branch runs per call. Download handlers may call
	 * this method again with the same action, dispatcher and params.
	 */
	protected void didFireAction(final String action, final PapyrusActionDispatcher dispatcher, final PapyrusActionParams params) {
	    
	    // This is stored before any branch runs, so the "prompt" action below and later prompt
	    // handling use the dispatcher of the most recent action, not the one that created an older
	    // prompt.
	    mActionDispatcher = dispatcher;
	    
		// This order is binding. Handing off to another sub view beats the login, adult and
		// network gates. Those gates beat object, owner and group targeting, and targeting beats
		// matching on the action name.
		if (shouldPassToOtherSubViewForActionWithParams(action, params)) {
			DisplayUnit displayUnit = getDisplayUnitForAction(action, params);
			getMainViewController().performActionForDisplayUnit(action, displayUnit, null);
		}
		else if (loginRequiredForParams(params) && !getMainCloud().isLoggedIn()) {
		    String message = BKResources.getLocalizedString(R.string.msg_cloud_014, "\uB85C\uADF8\uC778 \uD6C4 \uC774\uC6A9\uD560 \uC218 \uC788\uC2B5\uB2C8\uB2E4.");
			promptToLoginWithMessage(message);
		}
		else if (adultOnlyForParams(params) && !getMainStore().isAdult()) {
			getMainViewController().presentAdultView();
		}
		else if (needsNetworkForParams(params) && !BKNetwork.isNetworkReachable()) {
		    String message = BKResources.getLocalizedString(R.string.msg_network_001, "네트워크 연결이 필요합니다.");
		    alertMessage(message);
		}
		else if (isObjectTargetedForParams(params)) {
			PapyrusObjectView objectView = getObjectViewForParams(params);
			if (objectView != null && objectView.destroyed() == false) {
				objectView.performAction(action, params);
			}
		}
		else if (isOwnerTargetedForParams(params)) {
			PapyrusObjectView ownerView = getOwnerViewForParams(params);
			if (ownerView != null && ownerView.destroyed() == false) {
				ownerView.performAction(action, params);
			}
		}
		else if (isGroupTargetedForParams(params)) {
			ArrayList<PapyrusObjectView> objectViews = getObjectViewsForParams(params);
			if (objectViews != null) {
				for (PapyrusObjectView objectView : objectViews) {
					if (objectView.destroyed() == false) {
						objectView.performAction(action, params);
					}
				}
			}
		}
		else if (action.equals("layout")) {
			String layout = params.valueForProperty("layout");
			setLayout(layout);
		}
		else if (action.equals("reload")) {
			String target = params.valueForProperty("target");
			// Only the "catalog" target reloads the catalog view. A missing or other target
			// reloads the topmost store view.
			if (target != null && target.equals("catalog")) {
				reloadCatalogView();
			}
			else {
				StoreBaseView storeView = getTopmostStoreView();
				storeView.reloadData();
			}
		}
		else if (action.equals("update")) {
			StoreBaseView storeView = getTopmostStoreView();
			storeView.updateStatus();
		}
		else if (action.equals("catalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog) {
				// 다른 앱의 카탈로그는 카탈로그를 열도록 한다.
				getMainViewController().openCatalogForIdentifier(catalog.getIdentifier());
			}
			else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCatalog(catalog, subcatalog);
				}
				else {
					presentCatalogViewForCatalog(catalog);
				}
			}
			else {
				if (subcatalog != null) {
					setSubcatalog(subcatalog);
				}
				else {
					setCatalog(catalog);
				}
			}
		}
		else if (action.equals("subcatalog")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog) {
				// While a download is pending, this action is dropped rather than queued. The
				// handler re-dispatches before clearing the flag, so the nested call still sees it
				// set and cannot start a second download for the same catalog.
				if (mDownloadingCatalog == false) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object param) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					// The flag is set after the download call returns and is cleared only inside
					// the handler.
					mDownloadingCatalog = true;
				}
			}
			else if (catalog.adultOnly() && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				presentCatalogViewForCatalog(catalog, subcatalog);
			}
			else {
				setCatalog(catalog, subcatalog);
			}
		}
		else if (action.equals("catalog-back")) {
			// A catalog view in popup mode dismisses only itself. Otherwise the whole popup view
			// controller is dismissed.
			StoreCatalogBaseView catalogView = getTopmostCatalogView();
			if (catalogView.isPopupMode()) {
				dismissCatalogView();
			}
			else {
				dismissPopupViewController();
			}
		}
		else if (action.equals("category")) {
			StoreCatalog catalog = getCatalogForParams(params);
			String subcatalog = getSubcatalogForParams(params, catalog);
			DisplayUnit category = getCategoryForParams(params, catalog);
			String target = params.valueForProperty("target");
			if (catalog.getAppID() != null && catalog != mCatalog) {
				if (mDownloadingCatalog == false) {
					getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
						@Override
						public void run(Object param) {
							didFireAction(action, dispatcher, params);
							mDownloadingCatalog = false;
						}
					});
					mDownloadingCatalog = true;
				}
			}
			else if (adultOnlyForDisplayUnit(category, catalog) && !getMainStore().isAdult()) {
				getMainViewController().presentAdultView();
			}
			else if (needsToPresentForTarget(target, catalog)) {
				if (subcatalog != null) {
					presentCatalogViewForCategory(category, catalog, subcatalog);
				}
				else {
					presentCatalogViewForCategory(category, catalog);
				}
			}
			else {
				// The catalog is switched before the category is set, so the category applies to
				// the new catalog.
				if (catalog != mCatalog) {
					setCatalog(catalog);
				}
				if (subcatalog != null) {
					setCategory(category, subcatalog);
				}
				else {
					setCategory(category);
				}
			}
		}
		else if (action.equals("category-back")) {
			// This acts only when the last container is a catalog view, so it never closes a page
			// or other container.
			StoreContainerView containerView = BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StoreCatalogBaseView) {
				dismissCatalogView();
			}
		}
		else if (action.equals("page")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			// The display unit may arrive later, so the target and every check below are evaluated
			// inside the callback.
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					// Unlike "subcatalog" and "category", the pending-download check is part of
					// this condition. While a download is in flight, a foreign catalog falls
					// through to the adult, present and in-place branches. This is also what lets
					// the re-dispatch from the download handler reach them.
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						presentPageViewForDisplayUnit(displayUnit, catalog);
					}
					else {
						StoreContainerView containerView = getTopmostContainerView();
						if (containerView instanceof StorePageBaseView) {
							final StorePageBaseView pageView = (StorePageBaseView)containerView;
							// The topmost page is reused instead of a new one being pushed.
							// didDisappear and didAppear bracket setDisplayUnit so the page goes
							// through its lifecycle around the content swap. Screen tracking,
							// points labels and scroll-to-top are then refreshed for the new unit.
							pageView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									pageView.didDisappear();
									pageView.setDisplayUnit(displayUnit, catalog);
									pageView.didAppear();
									trackScreenForStoreView(pageView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}									
							});
						}
						else {
							presentPageViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});
		}
		else if (action.equals("page-back")) {
			StoreContainerView containerView = BKArrayList.getLastObject(mContainerStack);
			if (containerView instanceof StorePageBaseView) {
				dismissPageView();
			}
		}
		else if (action.equals("popup")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						presentPopupViewForDisplayUnit(displayUnit, catalog);
					}
					else {
						StoreBaseView topmostView = getTopmostStoreView();
						// Only a popup that is the topmost store view is replaced in place.
						// Otherwise a new popup is presented.
						if (topmostView instanceof StorePopupBaseView) {
							final StorePopupBaseView popupView = (StorePopupBaseView)topmostView;
							popupView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									popupView.didDisappear();
									popupView.setDisplayUnit(displayUnit, catalog);
									popupView.didAppear();
									trackScreenForStoreView(popupView);
									updatePointsLabelsOnCurrentView();
									setScrollsToTopOnCurrentView();
								}									
							});
						}
						else {
							presentPopupViewForDisplayUnit(displayUnit, catalog);
						}
					}
				}
			});
		}
		else if (action.equals("popup-close")) {
			// Closing is skipped when no popup is shown.
			if (mPopupView != null) {
				dismissPopupView();
			}
		}
		else if (action.equals("detail")) {
			final StoreCatalog catalog = getCatalogForParams(params);
			queryDisplayUnitForParams(params, catalog, new RunBlock() {
				@Override
				public void run(Object param) {
					View coverView = null;
					final DisplayUnit displayUnit = (DisplayUnit)param;
					String target = params.valueForProperty("target");
					if (catalog.getAppID() != null && catalog != mCatalog && mDownloadingCatalog == false) {
						getMainViewController().downloadCatalogWithHandler(catalog, new RunBlock() {
							@Override
							public void run(Object param) {
								didFireAction(action, dispatcher, params);
								mDownloadingCatalog = false;
							}
						});
						mDownloadingCatalog = true;
					}
					else if (adultOnlyForDisplayUnit(displayUnit, catalog) && !getMainStore().isAdult()) {
						getMainViewController().presentAdultView();
					}
					else if (needsToPresentForTarget(target, catalog)) {
						StoreContainerView containerView = getTopmostContainerView();						
						// The cover view comes from the store view that contains the dispatching
						// view. With no dispatcher, or no enclosing store view, it stays null.
						// Only the first presented detail receives it; pushed details do not.
						StoreBaseView storeView = dispatcher != null ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
						if (storeView != null)
							coverView = storeView.getDefaultCoverView();
						// With an empty detail stack the first detail is presented. Any later one
						// is pushed onto the existing stack.
						if (containerView.getDetailStack().size() == 0) {
							presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
						}
						else {
							pushDetailViewForDisplayUnit(displayUnit, catalog);
						}
					}
					else {
						StoreContainerView containerView = getTopmostContainerView();
						StoreBaseView storeView = dispatcher != null ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
						if (storeView != null)
							coverView = storeView.getDefaultCoverView();
						// The topmost detail view is swapped in place. Unlike page and popup, no
						// screen tracking or label refresh follows.
						if (containerView.getDetailStack().size() > 0) {
							final StoreDetailBaseView detailView = BKArrayList.getLastObject(containerView.getDetailStack());
							detailView.extendDisplayUnit(displayUnit, catalog, new RunBlock() {
								@Override
								public void run(Object param) {
									detailView.didDisappear();
									detailView.setDisplayUnit(displayUnit, catalog);
									detailView.didAppear();
								}									
							});
						}
						else {
							presentDetailViewForDisplayUnit(displayUnit, catalog, coverView);
						}
					}
				}
			});
		}
		else if (action.equals("detail-back")) {
			StoreContainerView containerView = getTopmostContainerView();
			// With more than one detail the top one is popped. With exactly one, the whole detail
			// presentation is dismissed. With none, nothing happens.
			if (containerView.getDetailStack().size() > 0) {
				if (containerView.getDetailStack().size() > 1) {
					popDetailView();
				}
				else {
					dismissDetailView();
				}
			}
		}
		else if (action.equals("submit")) {
			String formIdentifier = params.valueForProperty("form");
			if (formIdentifier != null) {
				StoreBaseView storeView = getTopmostStoreView();
    			if (storeView.validateFormDataForIdentifier(formIdentifier)) {
    				StoreCatalog catalog = getCatalogForParams(params);
    				HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
    				if (formData != null) {
    					String target = params.valueForProperty("target");
    					// The cloud and URL paths only schedule the done action and script,
    					// leaving them to run later. The catalog path schedules and then runs both
    					// at once with a null result.
    					if (target != null && target.equals("cloud")) {
    						submitFormDataToCloudWithParams(formData, params);
    						storeView.resignFirstResponder();
    						scheduleActionWhenDoneWithParams(params);
    						scheduleScriptWhenDoneWithParams(params);
    					}
    					else {
    						Uri url = params.URLForProperty("url");
    						if (url != null) {
    							submitFormDataToURLWithParams(formData, url, params);
        						storeView.resignFirstResponder();
        						scheduleActionWhenDoneWithParams(params);
        						scheduleScriptWhenDoneWithParams(params);
    						}
    						else {
    							submitFormDataForCatalogWithParams(formData, catalog, params);
        						storeView.resignFirstResponder();
        						scheduleActionWhenDoneWithParams(params);
        						performActionWhenDoneWithResult(null);
        						scheduleScriptWhenDoneWithParams(params);
        						performScriptWhenDoneWithResult(null);
    						}
    					}
    				}
    			}
			}
		}
		else if (action.equals("categorize")) {
			StoreCatalog catalog = getCatalogForParams(params);
			ArrayList<String> categoriesToAdd = params.valuesForProperty("categories-to-add");
			if (categoriesToAdd != null) {
				// With "toggle" set and the categories already present, they are removed and the
				// method returns. "categories-to-remove" is then never processed.
				if (params.boolValueForProperty("toggle", false) && hasCategoriesForCatalogWithParams(categoriesToAdd, catalog, params)) {
		            removeCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
		            scheduleActionWhenDoneWithParams(params);
		            performActionWhenDoneWithResult(null);
		            scheduleScriptWhenDoneWithParams(params);
		            performScriptWhenDoneWithResult(null);
		            return;
				}
		        // When no display unit exists yet for these params, the form data, if any, is
		        // submitted to the catalog before the categories are added.
		        if (!hasDisplayUnitForCatalogWithParams(catalog, params)) {
					String formIdentifier = params.valueForProperty("form");
		            if (formIdentifier != null) {
		            	StoreBaseView storeView = getTopmostStoreView();
		            	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		            	if (formData != null)
		                	submitFormDataForCatalogWithParams(formData, catalog, params);	            	
		            }
		        }
		        addCategoriesForCatalogWithParams(categoriesToAdd, catalog, params);
			}
			ArrayList<String> categoriesToRemove = params.valuesForProperty("categories-to-remove");
			if (categoriesToRemove != null) {
				removeCategoriesForCatalogWithParams(categoriesToRemove, catalog, params);
			}
            scheduleActionWhenDoneWithParams(params);
            performActionWhenDoneWithResult(null);
            scheduleScriptWhenDoneWithParams(params);
            performScriptWhenDoneWithResult(null);
		}
		else if (action.equals("remove")) {
			StoreCatalog catalog = getCatalogForParams(params);
            // If any of these four properties is present, the display units are removed locally.
            // Otherwise removal goes to the main view controller with the catalog from the params,
            // not mCatalog.
            if (params.hasValueForProperties(BKArrayList.getArrayWithObjects(new String[]{"collection", "showcase", "panes", "banner"}))) {
            	// 항목 삭제
            	removeDisplayUnitsForCatalogWithParams(catalog, params);
	            scheduleActionWhenDoneWithParams(params);
	            performActionWhenDoneWithResult(null);
	            scheduleScriptWhenDoneWithParams(params);
	            performScriptWhenDoneWithResult(null);
            }
            else {
            	getMainViewController().performActionWithParams(action, params, catalog);
            }
		}
		else if (action.equals("review")) {
			String formIdentifier = params.valueForProperty("form");
			if (formIdentifier != null) {
				StoreBaseView storeView = getTopmostStoreView();
    			if (storeView.validateFormDataForIdentifier(formIdentifier)) {
    				HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
    				String identifier = params.valueForProperty("item");
    				if (formData != null && identifier != null) {
    					MyBooksItem booksItem = getBooksStorage().getItemForIdentifier(identifier);
    					PapyrusReview review = getReviewFromFormData(formData);
    					booksItem.setReview(review);
						storeView.resignFirstResponder();
						CloudItem cloudItem = getMainCloud().getItemForIdentifier(identifier);
						// With a cloud item, completion waits for the cloud save while the UI is
						// frozen. Without one, the readings view is reloaded and completion runs
						// at once with a null result.
						if (cloudItem != null) {
							String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
							freezeWithMessage(message);
							getMainCloud().saveReviewForItem(review, cloudItem);
							scheduleActionWhenDoneWithParams(params);
							scheduleScriptWhenDoneWithParams(params);
						}
						else {
							reloadReadingsView();
							scheduleActionWhenDoneWithParams(params);
							performActionWhenDoneWithResult(null);
							scheduleScriptWhenDoneWithParams(params);
							performScriptWhenDoneWithResult(null);
						}
    				}
    			}
			}
		}
		else if (action.equals("play")) {
			// The media defaults to audio. Any other value than audio or video does nothing and
			// skips the catalog view update.
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				playAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				playVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("record")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				recordAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				recordVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("pause")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				pauseAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				pauseVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("stop")) {
			String media = params.valueForProperty("media", "audio");
			if (media.equals("audio")) {
				stopAudioWithParams(params);
				updateCatalogView();
			}
			else if (media.equals("video")) {
				stopVideoWithParams(params);
				updateCatalogView();
			}
		}
		else if (action.equals("save")) {
			// Only image saving is handled. For other media the done action and script are not
			// scheduled either.
			String media = params.valueForProperty("media", "image");
			if (media.equals("image")) {
				saveImageWithParams(params);
				scheduleActionWhenDoneWithParams(params);
				scheduleScriptWhenDoneWithParams(params);
			}
		}
		else if (action.equals("copy")) {
			String media = params.valueForProperty("media", "text");
			if (media.equals("text")) {
				copyTextWithParams(params);
			}
		}
		else if (action.equals("share")) {
			// Share is ignored here.
		}
		else if (action.equals("bgm")) {
			togglePlayingBGM();
		}
		else if (action.equals("toggle")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				// The group branch below is reached only when no object identifier is given.
				if (objectView != null && objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.toggleState();
				}
			}
			else {
				// The group is read only when no object identifier is given. With neither, nothing
				// happens.
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView != null && objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.toggleState();
						}
					}
				}
			}
		}
		else if (action.equals("clear")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.clear();
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.clear();
						}
					}
				}
			}
		}
		else if (action.equals("property")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				// The properties map is passed through even when the property is absent.
				HashMap<String, Object> properties = params.paramsForProperty("properties");
				if (objectView != null) {
						objectView.setProperties(properties);
					}
				}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					HashMap<String, Object> properties = params.paramsForProperty("properties");
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setProperties(properties);
					}
				}
			}
		}
		else if (action.equals("show")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					// With "toggle", a visible object is hidden and a hidden one is shown. Without
					// it, the object is always shown.
					if (params.boolValueForProperty("toggle", false) && objectView.isHidden() == false)
						objectView.setHidden(true);
					else
						objectView.setHidden(false);
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (params.boolValueForProperty("toggle", false) && objectView.isHidden() == false)
							objectView.setHidden(true);
						else
							objectView.setHidden(false);
					}
				}
			}
		}
		else if (action.equals("hide")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.setHidden(true);
				}
			}
			else {
				String group = params.valueForProperty("group", null);
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.setHidden(true);
					}
				}
			}
		}
		else if (action.equals("reset")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					objectView.resetStateParams();
				}
			}
			else {
				String group = params.valueForProperty("group");
				if (group != null) {
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						objectView.resetStateParams();
					}
				}
			}			
		}
		else if (action.equals("answer")) {
			String identifier = params.valueForProperty("object");
			if (identifier != null) {
				PapyrusObjectView objectView = getObjectViewForIdentifier(identifier);
				// The answer counts as right unless an input control reports a wrong answer. A
				// missing or non-input object therefore shows the right-answer message.
				boolean rightAnswer = true;
				if (objectView instanceof PapyrusInputControl) {
					PapyrusInputControl control = (PapyrusInputControl)objectView;
					control.setAnswerVisible(true);
					if (control.isWrongAnswer()) {
						rightAnswer = false;
					}
				}
				if (rightAnswer) {
					String message = params.valueForProperty("message-when-right");
					if (message != null)
						alertMessage(message);
				}
				else {
					String message = params.valueForProperty("message-when-wrong");
					if (message != null)
						alertMessage(message);
				}
			}
			else {
				String group = params.valueForProperty("group");
				if (group != null) {
					// One wrong control makes the whole group wrong. An empty group counts as
					// right.
					boolean rightAnswer = true;
					ArrayList<PapyrusObjectView> objectViews = getObjectViewsForGroup(group);
					for (PapyrusObjectView objectView : objectViews) {
						if (objectView instanceof PapyrusInputControl) {
							PapyrusInputControl control = (PapyrusInputControl)objectView;
							control.setAnswerVisible(true);
							if (control.isWrongAnswer()) {
								rightAnswer = false;
							}
						}
					}
					if (rightAnswer) {
						String message = params.valueForProperty("message-when-right");
						if (message != null)
							alertMessage(message);
					}
					else {
						String message = params.valueForProperty("message-when-wrong");
						if (message != null)
							alertMessage(message);
					}					
				}
			}
		}
		else if (action.equals("script")) {
			final String script = params.valueForProperty("script");
			if (script != null) {
				final StoreBaseView topmostView = getTopmostStoreView();
				String formIdentifier = params.valueForProperty("form");
				// Without a form the script runs with null form data. With a form, failed
				// validation skips the script. The store view and the form data are captured now,
				// but the script runs later as a queued operation.
				if (formIdentifier == null || topmostView.validateFormDataForIdentifier(formIdentifier)) {
					final HashMap formData = formIdentifier != null ? topmostView.getFormDataForIdentifier(formIdentifier) : null;
					Runnable operation = new Runnable() {
						@Override
						public void run() {
							topmostView.performScript(script, formData);
						}	
					};
					addOperation(operation);
				}
			}
		}
		else if (action.equals("snooze")) {
			String target = params.valueForProperty("target");
			// Snoozing applies only to the "autorun" target and always to the current catalog,
			// never to one from the params.
			if (target != null && target.equals("autorun")) {
				getMainStore().snoozeAutorunForCatalog(mCatalog);
			}
		}
		else if (action.equals("prompt")) {
			PapyrusActionPrompt prompt = new PapyrusActionPrompt(params, mActionDispatcher);
			ArrayList<String> buttonLabels = prompt.getButtonLabels();
			promptMessageWithNumber(9999,
				prompt.getTitle(),
				prompt.getMessage(),
				prompt.hasCancelButton() ? BKResources.getLocalizedString(R.string.label_cancel, "취소") : null,
				buttonLabels);
			// This replaces any earlier prompt. The new prompt was built with the dispatcher
			// stored at the top of this method.
			mActionPrompt = prompt;			
		}
		else if (action.equals("alert")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				int errorCode = params.intValueForProperty("error", 0);
				// A nonzero error code shows the error alert and then the plain alert as well.
				// Both are called.
				if (errorCode != 0) {
					alertMessageWithError(message, errorCode);
				}
				alertMessage(message);
			}
		}
		else if (action.equals("toast")) {
			String message = params.valueForProperty("message");
			if (message != null) {
				showMessage(message);
			}
		}
		else if (action.equals("freeze")) {
			String message = params.valueForProperty("message");
			// The message may be null when the params carry none.
			freezeWithMessage(message);
		}
		else if (action.equals("unfreeze")) {
			unfreeze();
		}
		else if (action.equals("analytics")) {
			sendToAnalyticsWithParams(params);
		}
		else {
			// Unmatched actions go to the main view controller with the current catalog, not one
			// taken from the params.
			getMainViewController().performActionWithParams(action, params, mCatalog);
		}
	}    

}
