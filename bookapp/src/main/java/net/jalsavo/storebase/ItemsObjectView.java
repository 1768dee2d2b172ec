/*
 * Fills a bookcase view from a cloud item list and keeps the local book records in step with it.
 * Each reload starts an item-list inquiry through a CloudAgent, unless one is already pending, and
 * passes the bookcase's stored "version". A successful reply is queued with addOperation. There it
 * is matched against store metadata, and each book record is updated and added to the bookcase in
 * the background. The new version is then saved, and the view is reloaded on the main thread.
 * mInquiringItems is shared by every step: it blocks overlapping inquiries and adds a LOADING flag
 * to the environment.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.CloudAgent;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreItem;

public class ItemsObjectView extends BookcaseObjectView implements CloudAgent.Delegate {
    /**
     * Created in setObject, so setObject has to run before reloadData, inquireItemList or
     * didDeactivate touch the agent.
     */
    protected CloudAgent mAgent;
    /**
     * Set when an inquiry starts, and cleared when its reply has been applied, when it fails, or
     * when the view deactivates; while set, reloadData starts no new inquiry.
     */
    protected boolean mInquiringItems;

    public ItemsObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Each setObject call builds a fresh agent for the bookcase's identifier, with this view
        // already set as its delegate.
        mAgent = getCloudAgentForIdentifier(mBookcase.getIdentifier());
    }

    @Override
    public void reloadData() {
        // Only one inquiry is in flight at a time; super.reloadData still runs on every call, so
        // the view redraws from local data while the inquiry is pending.
        if (!mInquiringItems) {
            inquireItemList();
            mInquiringItems = true;
        }
        super.reloadData();
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();
        mAgent.setDelegate(null);
        // A reply detached here never arrives, so the pending inquiry is treated as finished.
        mInquiringItems = false;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        // The key is only added while an inquiry is pending; otherwise it is absent rather than
        // set to another value.
        if (mInquiringItems) {
            environment.put("LOADING", "yes");
        }
        return environment;
    }

    @Override
    protected void cacheDisplayUnit(DisplayUnit displayUnit) {
        super.cacheDisplayUnit(displayUnit);

        // The unit's "item" entry names a book; when the main cloud has no item for it yet, one is
        // built from the local record's title, product and expiry and cached, so later cloud
        // lookups for displayed books find an entry.
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
        if (identifier != null && this.getMainCloud().getItemForIdentifier(identifier) == null) {
            CloudItem item = new CloudItem(identifier);
            MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(identifier);
            item.setTitle(booksItem.getTitle());
            item.setProduct(booksItem.getProduct());
            item.setExpiredDate(booksItem.getExpiredDate());
            this.getMainCloud().cacheItem(item);
        }

        // When the "app" property has a value, it is merged into the unit's data dictionary under
        // "app"; when it is null, the unit is left unchanged.
        final String app = this.valueForProperty("app", null);
        if (app != null) {
            displayUnit.appendDataDict(new HashMap<String,Object>() {
                {
                    this.put("app", app);
                }
            });
        }
    }

    @Override
    public String valueForProperty(String property) {
        // "bookcase" is an alias: asking for it returns the "app" property's value, while every
        // other name passes through unchanged.
        if (property.equals("bookcase")) {
            property = "app";
        }
        return super.valueForProperty(property);
    }

    protected void inquireItemList() {
        // The bookcase keeps the last applied list version under "version"; a missing value counts
        // as 0, so the first inquiry starts from 0 and later ones pass whatever the success
        // handler stored.
        Integer localVersion = (Integer)mBookcase.getObjectForKey("version");
        if (localVersion == null) {
            localVersion = new Integer(0);
        }
        // The delegate is set again here because didDeactivate clears it; without this a
        // reactivated view would never receive the reply.
        mAgent.setDelegate(this);
        mAgent.inquireItemListWithVersion(localVersion, false);
    }

    /**
     * Called from setObject with the bookcase identifier; the returned agent already reports to
     * this view.
     */
    protected CloudAgent getCloudAgentForIdentifier(String identifier) {
        CloudAgent agent =  new CloudAgent(identifier);
        agent.setDelegate(this);
        return agent;
    }

    /**
     * Registration, login, password, device, purchase and app-list callbacks are not used by this
     * view and do nothing.
     */
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> parameters) {}
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int reason) {}
    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {}
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int reason) {}
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> parameters) {}
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int reason) {}
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {}
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {}
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int reason) {}
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> devices) {}
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {}
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int reason) {}
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {}
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int reason) {}
    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String details) {}
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int reason) {}
    public void cloudAgentDidRepairDevice(CloudAgent agent) {}
    public void cloudAgentDidFailToRepairDeviceWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseInfos, HashMap<String, Integer> reasons) {}
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseInfos, int reason) {}
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String identifier, CloudItem item) {}
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> identifiers) {}
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> identifiers, String filter) {}
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int reason) {}

    /**
     * The reply is not handled on the callback itself; the whole chain is wrapped in a Runnable
     * and handed to addOperation. It then runs as store item query, series query, background book
     * update and main-thread refresh, each step starting from the previous one's callback.
     */
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        Runnable operation = new Runnable() {
            public void run() {
                // Keyed by identifier, so a duplicate identifier keeps only its last CloudItem,
                // and the store is queried once per distinct identifier.
                final HashMap<String,Object> itemsDict = new HashMap<String,Object>();
                for (CloudItem item : itemList) {
                    itemsDict.put(item.getIdentifier(), item);
                }

                // The callback data is cast to a list of StoreItem; only identifiers the cloud
                // returned are asked for.
                mMainStore.queryItemListForIdentifiers(new ArrayList<String>(itemsDict.keySet()), false, new RunBlock() {
                    public void run(Object data) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>)data;

                        // The data given to this callback is not read; the book update only waits
                        // for the series query to finish.
                        mMainStore.querySeriesListForItems(storeItems, new RunBlock() {
                            public void run(Object data) {
                                BaseKit.performBlockInBackground(new Runnable() {
                                    public void run() {
                                        // ブックシェルフを更新
                                        for (StoreItem storeItem : storeItems) {
                                            // Store and cloud data are joined by identifier:
                                            // title, short title, author, publisher and date come
                                            // from the StoreItem, while product and expiry come
                                            // from the matching CloudItem; the type is always
                                            // forced to "normal".
                                            MyBooksItem booksItem = mBooksStorage.getItemForIdentifier(storeItem.getIdentifier());
                                            CloudItem item = (CloudItem)itemsDict.get(storeItem.getIdentifier());

                                            booksItem.setType("normal");
                                            booksItem.setProduct(item.getProduct());

                                            booksItem.setTitle(storeItem.getTitle());
                                            booksItem.setShortTitle(storeItem.getShortTitle());
                                            booksItem.setAuthor(storeItem.getAuthor());
                                            booksItem.setPublisher(storeItem.getPublisher());
                                            booksItem.setPublicationDate(storeItem.getPublicationDate());

                                            booksItem.setExpiredDate(item.getExpiredDate());

                                            // Each book record is synchronized on its own before
                                            // the bookcase membership check.
                                            booksItem.synchronize();

                                            // The membership check keeps a book from being added
                                            // twice when repeated inquiries return it again.
                                            if (!mBookcaseStorage.containsItemInBookcase(booksItem, mBookcase)) {
                                                mBookcaseStorage.addItemToBookcase(booksItem, mBookcase);
                                            }
                                        }

                                        // 現在のバージョンを記録
                                        mBookcase.setObjectForKey("version", new Integer(version));
                                        // The version is stored only after every book has been
                                        // written, and bookcase storage is synchronized once at
                                        // the end; a reply carrying version 7, for example, makes
                                        // the next inquireItemList pass 7.
                                        mBookcaseStorage.synchronize();

                                        // 表示を更新
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            public void run() {
                                                // reloadData runs while mInquiringItems is still
                                                // true, so it redraws without starting another
                                                // inquiry; the flag is cleared afterwards even for a
                                                // destroyed view, while the reload and empty-view
                                                // update are skipped for it.
                                                if (!destroyed())
                                                    reloadData();
                                                mInquiringItems = false;
                                                if (!destroyed())
                                                    updateEmptyView();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };

        this.addOperation(operation);
    }

    /**
     * A failure leaves the stored version untouched, so the next reloadData retries from the same
     * version.
     */
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int reason) {
        mInquiringItems = false;

        if (!destroyed())
            updateEmptyView();
    }

    /**
     * The filtered item-list variants are ignored; only the unfiltered reply carries the version
     * this view tracks.
     */
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter) {}
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int reason) {}
    /**
     * Reading position, review, mark, reading-step, user-info, profile-image, user-data and
     * inquiry callbacks are not used here.
     */
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date readingDate, CloudItem item, String episode) {}
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int reason) {}
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date readingDate, CloudItem item, String episode) {}
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int reason) {}
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {}
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {}
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {}
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int version) {}
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String,PapyrusReadingStep> steps, CloudItem item, int version) {}
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int reason) {}
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {}
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String,PapyrusReadingStep> steps, CloudItem item, int reason) {}
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item) {}
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int reason) {}
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {}
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {}
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int reason) {}
    public void cloudAgentDidInquireProfileImage(CloudAgent agent, Bitmap image) {}
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int reason) {}
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, Bitmap image) {}
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, Bitmap image, int reason) {}
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {}
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int error) {}
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {}
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int error) {}
    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {}
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int error) {}

    /**
     * The session is fetched from the main cloud on each request, so the agent always uses the
     * current login session.
     */
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        return this.getMainCloud().getSession();
    }

    /**
     * The agent reads the same app settings that the rest of this view uses.
     */
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        return getAppSettings();
    }
}
