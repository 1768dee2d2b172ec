/*
 * Wraps the Play billing IabHelper as a process-wide singleton that sets up billing, looks up
 * product details, runs purchases and consumptions, and lists owned purchases. Each public
 * operation calls the IabHelper asynchronously and passes the result to the caller's listener
 * through BaseKit.performBlockOnMainThread. startSetup must run first, because it creates the
 * IabHelper and the query queue that the other methods dereference. Lookups made through
 * scheduleToQueryProducts wait in a queue and run one at a time. Purchases carry a developer
 * payload that records the caller's identifier and whether it is consumable, and restores read
 * that payload back.
 */
package net.jalsavo.papyrus.payment;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class GoogleIabHelper {
    
    public interface StartSetupFinishedListener {
        void onStartSetupFinished(IabResult result);
    }

    public interface QueryProductsFinishedListener {
        void onQueryProductsFinished(IabResult result, HashMap<String, SkuDetails> products);
    }

    public interface PurchaseProductFinishedListener {
        void onPurchaseProductFinished(IabResult result, Purchase purchase);
    }
    
    public interface ConsumePurchaseFinishedListener {
        void onConsumePurchaseFinished(IabResult result, Purchase purchase);
    }
    
    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(IabResult result, HashMap<String, Purchase> purchases);
    }

    public interface RestoreTransactionsFinishedListener {
        void onRestoreTransactionsFinished(IabResult result, HashMap<String, Purchase> transactions);
    }

    /**
     * One pending product lookup: the identifiers to query and the listener that receives their
     * details.
     */
    private class QueryProductsJob {
        public List<String> identifiers;
        public QueryProductsFinishedListener listener;
    };
    
    /**
     * Request code given to launchPurchaseFlow and again to IabHelper.handleActivityResult, so
     * both sides of the purchase activity use the same value.
     */
    public static final int REQUEST_CODE = 9001;
    
    private static GoogleIabHelper  sInstance;
    
    private IabHelper               mIabHelper;
    /**
     * Jobs waiting or running, in submission order; the running job stays in the list until its
     * query returns. The list also serves as the lock guarding mQueryJob.
     */
    private ArrayList<QueryProductsJob> mQueryQueue;
    /**
     * Job whose query is in flight, or null when the queue is idle.
     */
    private QueryProductsJob        mQueryJob;
    
    public static GoogleIabHelper getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleIabHelper();
        }
        return sInstance;
    }
    
    private GoogleIabHelper() {
    }
    
    /**
     * Calling this again replaces the IabHelper and drops any queued lookups, since both fields
     * are reassigned here.
     */
    public void startSetup(final StartSetupFinishedListener listener) {
        mIabHelper = new IabHelper(BaseKit.getApplication(), getPublicKey());
        mQueryQueue = new ArrayList<QueryProductsJob>();
        mIabHelper.enableDebugLogging(true);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()  {
            public void onIabSetupFinished(final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onStartSetupFinished(result);
                    }
                });
            }
        });
    }
    
    /**
     * Appends the job and starts it at once only when no job is running; otherwise the callback in
     * queryProducts starts it later. For example, three calls in a row leave one query running and
     * two waiting.
     */
    public void scheduleToQueryProducts(
            List<String> identifiers,
            QueryProductsFinishedListener listener) 
    {
        QueryProductsJob job = new QueryProductsJob();
        
        job.identifiers = identifiers;
        job.listener = listener;
        
        synchronized (mQueryQueue) {
            mQueryQueue.add(job);
            if (mQueryJob == null) {
                queryProducts(job.identifiers, job.listener);
                mQueryJob = job;
            }
        }
    }
    
    /**
     * Runs one inventory query directly, outside the queue; when it returns, the callback also
     * retires the current queued job and starts the next one.
     */
    public void queryProducts(
            final List<String> identifiers,
            final QueryProductsFinishedListener listener)
    {
        // SKUs are sent in lower case, but results are keyed by the caller's spelling: "Book_A" is
        // queried as "book_a" and reported under "Book_A".
        ArrayList<String> moreSkus = new ArrayList<String>();
        for (String identifier : identifiers) {
            moreSkus.add(identifier.toLowerCase());
        }
        
        mIabHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
                
                // On failure the listener is still called, with an empty map.
                if (result.isSuccess()) {
                    for (String identifier : identifiers) {
                        // Identifiers the store does not return are left out of the map, so a
                        // missing key means the product was not found.
                        SkuDetails skuDetail = inventory.getSkuDetails(identifier.toLowerCase());
                        if (skuDetail != null) {
                            skuDetails.put(identifier, skuDetail);
                        }
                    }
                }
                
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onQueryProductsFinished(result, skuDetails);
                    }
                });
                
                // Finish the current job and start the next queued one
                synchronized (mQueryQueue) {
                    // Removing the finished job before reading index 0 is what advances the queue;
                    // setting mQueryJob to the next job makes later schedule calls wait behind it.
                    if (mQueryJob != null) {
                        mQueryQueue.remove(mQueryJob);
                        mQueryJob = null;
                    }
                    if (mQueryQueue.size() > 0) {
                        QueryProductsJob job = mQueryQueue.get(0);
                        queryProducts(job.identifiers, job.listener);
                        mQueryJob = job;
                    }
                }
            }
        });
    }
    
    public void purchaseProduct(
            String identifier,
            boolean consumable,
            final PurchaseProductFinishedListener listener)
    {
        Activity activity = BKViewController.getTopmostViewController();
        // The payload is attached to the purchase and comes back from getDeveloperPayload, which
        // getIdentifierForPurchase and isConsumablePurchase read.
        String payload = buildPayload(identifier, consumable);
        
        // The SKU is lower-cased to match how queryProducts asked for it.
        mIabHelper.launchPurchaseFlow(activity, identifier.toLowerCase(), REQUEST_CODE, 
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                listener.onPurchaseProductFinished(result, purchase);
                            }
                        });
                    }
                }, 
                payload);
    }
    
    /**
     * Consuming removes the purchase from the owned items, so the same product can be bought
     * again.
     */
    public void consumePurchase(
            Purchase purchase,
            final ConsumePurchaseFinishedListener listener)
    {
        mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onConsumePurchaseFinished(result, purchase);
                    }
                });
            }
        });
    }
    
    /**
     * Queries owned items without product details and keeps only purchases that are neither marked
     * consumable nor subscriptions, keyed by the identifier recovered from each payload.
     */
    public void restorePurchases(final RestorePurchasesFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

                if (result.isSuccess()) {
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        // Purchases whose state is not 0 are left out of both this result and
                        // restoreTransactions.
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);
                            if (!isConsumablePurchase(purchase)) {
                                // Two purchases that map to the same identifier overwrite each
                                // other, and the later one in the inventory list wins.
                                purchases.put(identifier, purchase);
                            }
                        }
                    }
                }
                
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestorePurchasesFinished(result, purchases);
                    }
                });
            }
        });
    }
    
    /**
     * Counterpart of restorePurchases: keeps purchases in state 0 that are marked consumable or
     * have the "subs" item type, so the two methods split the owned items between them.
     */
    public void restoreTransactions(final RestoreTransactionsFinishedListener listener) {
        mIabHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                final HashMap<String, Purchase> transactions = new HashMap<String, Purchase>();
                
                if (result.isSuccess()) {
                    for (Purchase purchase : inventory.getAllPurchases()) {
                        if (purchase.getPurchaseState() == 0) {
                            String identifier = getIdentifierForPurchase(purchase);
                            if (isConsumablePurchase(purchase)) {
                                transactions.put(identifier, purchase);
                            }
                        }
                    }
                }
                
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        listener.onRestoreTransactionsFinished(result, transactions);
                    }
                });
            }
        });
    }
    
    /**
     * Forwards the activity result with REQUEST_CODE filled in and returns whatever the IabHelper
     * reports about handling it.
     */
    public boolean handleActivityResult(
            int resultCode,
            Intent data) 
    {
        return mIabHelper.handleActivityResult(REQUEST_CODE, resultCode, data);
    }
    
    /**
     * The key comes from the "Google/PublicKey" entry of the main app settings and is what the
     * IabHelper uses to check purchase signatures.
     */
    private String getPublicKey() {
        String publicKey = AppSettings.getMainSettings().getStringAtPath("Google/PublicKey");
        return publicKey;
    }
    
    /**
     * Consumables get a "consumable." prefix: ("book1", true) gives "consumable.book1", while
     * ("book1", false) gives "book1".
     */
    private static String buildPayload(String identifier, boolean consumable) {
        return consumable ? String.format("consumable.%s", identifier) : identifier;
    }
    
    /**
     * Reverses buildPayload; a purchase with an empty payload falls back to its SKU.
     */
    private static String getIdentifierForPurchase(Purchase purchase) {
        String identifier;
        String payload;
        
        payload = purchase.getDeveloperPayload();
        if (payload.length() == 0) {
            identifier = purchase.getSku();
            // A SKU starting with "p_" is upper-cased as a whole, so "p_book1" yields "P_BOOK1";
            // other SKUs stay in the lower case they were bought with.
            if (identifier.startsWith("p_")) {
                identifier = identifier.toUpperCase();
            }
        } else if (payload.startsWith("consumable.")) {
            identifier = payload.substring("consumable.".length());
        } else {
            identifier = payload;
        }
        
        return identifier;
    }
    
    /**
     * A purchase counts as consumable when its payload has the prefix from buildPayload or it is a
     * subscription, which is why subscriptions flow through restoreTransactions.
     */
    private static boolean isConsumablePurchase(Purchase purchase) {
        return purchase.getDeveloperPayload().startsWith("consumable.") || purchase.getItemType().equals("subs");
    }

}
