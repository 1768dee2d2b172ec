/*
 * Implements the Google Play side of PaymentAgent on top of the shared GoogleIabHelper, turning
 * its results into PaymentProduct and ProductInvoice objects that are reported to the delegate.
 * Product lookups are split into batches and answered with one delegate call once every batch
 * returns. Consumable purchases are held in mTransactions until completePurchase consumes them,
 * and restoreProcessingPurchases rebuilds that map from the store's owned items. Invoices carry a
 * JSON receipt that combines the Base64 purchase data with its signature.
 */
package net.jalsavo.papyrus.payment;

import com.android.vending.billing.Base64;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentAgent extends PaymentAgent {
    
    private GoogleIabHelper         mIabHelper;
    /**
     * Unconsumed consumable purchases keyed by product identifier; the map is created in
     * startSetup, which therefore must run before purchases or restores.
     */
    private HashMap<String, Purchase> mTransactions;
    
    public GooglePaymentAgent(String store, String identifier) {
        super(store, identifier);
        mIabHelper = GoogleIabHelper.getInstance();
    }

    /**
     * The handler receives a Boolean telling whether billing setup succeeded.
     */
    public void startSetup(final RunBlock handler) {
        mTransactions = new HashMap<String, Purchase>();
        mIabHelper.startSetup(new GoogleIabHelper.StartSetupFinishedListener() {
            public void onStartSetupFinished(final IabResult result) {
                handler.run(result.isSuccess());
            }
        });
    }
    
    /**
     * The delegate is called once, from the callback of whichever batch finishes last, with every
     * product found and every identifier not found.
     */
    public void queryProductsForIdentifiers(final ArrayList<String> identifiers) {
        try {
            int total = 0;
            final ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            // Starts as a copy of all identifiers; each one the store returns is removed, so what
            // is left at the end is the invalid set.
            final ArrayList<String> invalidIdentifiers = new ArrayList<String>(identifiers);
            // Batches still waiting for their callback; the delegate is called when this list
            // becomes empty.
            final ArrayList<ArrayList<String>> queries = new ArrayList<ArrayList<String>>();

            // Query the products in batches of at most 20 identifiers
            while (total < identifiers.size()) {
                final ArrayList<String> queryList = new ArrayList<String>();
                // For 45 identifiers the loop yields batches of 20, 20 and 5, each queued in
                // GoogleIabHelper and run one after another.
                int count = Math.min(identifiers.size() - total, 20);
                for (int i = total; i < total + count; i++) {
                    queryList.add(identifiers.get(i));
                }
                queries.add(queryList);
                
                mIabHelper.scheduleToQueryProducts(queryList, new GoogleIabHelper.QueryProductsFinishedListener() {
                    public void onQueryProductsFinished(final IabResult result, final HashMap<String, SkuDetails> skuDetailsMap) {
                        // A failed batch adds no products, so its identifiers stay in
                        // invalidIdentifiers.
                        if (result.isSuccess()) {
                            for (String identifier : queryList) {
                                SkuDetails skuDetails = skuDetailsMap.get(identifier);
                                if (skuDetails != null) {
                                    products.add(new GoogleProduct(identifier, skuDetails));
                                    invalidIdentifiers.remove(identifier);
                                }
                            }
                        }
                        
                        queries.remove(queryList);
                        // Only the last batch to return finds the list empty and reports to the
                        // delegate.
                        if (queries.size() == 0) {
                            getDelegate().paymentAgentDidReceiveProducts(GooglePaymentAgent.this, products, invalidIdentifiers);
                        }
                    }
                });
                
                total += count;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * On success the invoice is reported at once, and a consumable is also kept in mTransactions
     * so completePurchase can consume it later. On failure the delegate gets the billing response
     * code.
     */
    public void purchaseProduct(final PaymentProduct product, final StorePoints storePoints) {
        mIabHelper.purchaseProduct(
                product.getIdentifier(), 
                product.consumable(), 
                new GoogleIabHelper.PurchaseProductFinishedListener() {
                    public void onPurchaseProductFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) {
                            getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(
                                    GooglePaymentAgent.this, 
                                    product.getIdentifier(), 
                                    storePoints,
                                    result.getResponse());
                        } else {
                            // Non-consumable purchases are not tracked, because nothing here ever
                            // consumes them.
                            if (product.consumable()) {
                                mTransactions.put(product.getIdentifier(), purchase);
                            }
                            PaymentInvoice invoice = generateInvoice(product.getIdentifier(), purchase);
                            getDelegate().paymentAgentDidPurchaseProductForIdentifier(
                                    GooglePaymentAgent.this, 
                                    product.getIdentifier(), 
                                    storePoints,
                                    BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                        }
                    }
                });
    }

    public void purchaseProductList(final ArrayList<PaymentProduct> products, final StorePoints storePoints) {
    }
    
    /**
     * Consumes the stored purchase whose key equals the invoice identifier and does nothing if no
     * key matches. The entry is dropped in the consume callback whether or not consuming
     * succeeded.
     */
    public void completePurchase(ProductInvoice invoice) {
        for (final String identifier : mTransactions.keySet()) {
            if (identifier.equals(invoice.getIdentifier())) {
                mIabHelper.consumePurchase(mTransactions.get(identifier), new GoogleIabHelper.ConsumePurchaseFinishedListener() {
                    public void onConsumePurchaseFinished(IabResult result, Purchase purchase) {
                        mTransactions.remove(identifier);
                    }
                });
            }
        }
    }
    
    /**
     * Reports one invoice for each non-consumable purchase found, or the billing response code if
     * the inventory query failed.
     */
    public void restorePurchases() {
        mIabHelper.restorePurchases(new GoogleIabHelper.RestorePurchasesFinishedListener() {
            public void onRestorePurchasesFinished(IabResult result, HashMap<String, Purchase> purchases) {
                if (result.isFailure()) {
                    getDelegate().paymentAgentDidFailToRestoreProductsWithError(
                            GooglePaymentAgent.this,
                            result.getResponse());
                } else {
                    ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
                    for (String identifier : purchases.keySet()) {
                        Purchase purchase = purchases.get(identifier);
                        ProductInvoice invoice = generateInvoice(identifier, purchase);
                        invoices.add(invoice);
                    }
                    getDelegate().paymentAgentDidRestoreProducts(
                            GooglePaymentAgent.this,
                            invoices);
                }
            }
        });
    }
    
    /**
     * Rebuilds mTransactions from the store: subscriptions go to the delegate as invoices to
     * complete, while other consumables go back into mTransactions to wait for completePurchase.
     * The handler always runs afterwards with null; if the query failed, the map is empty and
     * nothing is restored.
     */
    public void restoreProcessingPurchases(final RunBlock handler) {
        mTransactions.clear();
        mIabHelper.restoreTransactions(new GoogleIabHelper.RestoreTransactionsFinishedListener() {
            public void onRestoreTransactionsFinished(
                    IabResult result,
                    HashMap<String, Purchase> transactions) 
            {
                ArrayList<ProductInvoice> processingPurchases = new ArrayList<ProductInvoice>();
                
                for (String identifier : transactions.keySet()) {
                    Purchase purchase = transactions.get(identifier);
                    if (purchase.getItemType().equals("subs")) {
                        ProductInvoice productInvoice = generateInvoice(identifier, purchase);
                        processingPurchases.add(productInvoice);
                    } else {
                        mTransactions.put(identifier, purchase);
                    }
                }

                // The delegate is skipped when no subscriptions were found.
                if (processingPurchases.size() > 0) {
                    getDelegate().paymentAgentDidRequestToCompletePurchasesWithInvoices(
                                GooglePaymentAgent.this, 
                                processingPurchases);
                }
                
                handler.run(null);
            }
        });
    }
    
    /**
     * Builds fresh invoices from mTransactions on each call and leaves the map unchanged.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> processingPurchases = new ArrayList<ProductInvoice>();
        
        for (String identifier : mTransactions.keySet()) {
            Purchase purchase = mTransactions.get(identifier);
            ProductInvoice productInvoice = generateInvoice(identifier, purchase);
            processingPurchases.add(productInvoice);
        }
        
        return processingPurchases;
    }

    public boolean hasProcessingPurchases() {
        return mTransactions.size() > 0;
    }

    public boolean canQueryProcessingPurchases() {
        return true;
    }

    /**
     * The invoice date is the purchase time in milliseconds, and the PurchaseInfo is built with
     * "normal", "google" and "local".
     */
    private static ProductInvoice generateInvoice(String identifier, Purchase purchase) {
        String receipt = buildReceipt(purchase.getOriginalJson(), purchase.getSignature());
        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "google", "local");
        purchaseInfo.setPurchaseDate(new Date(purchase.getPurchaseTime()));
        return new ProductInvoice(identifier, purchaseInfo);
    }
    
    /**
     * Produces {"purchase_data": Base64 of the original JSON, "signature": signature}; if building
     * the JSON fails, the raw purchase data is returned instead.
     */
    private static String buildReceipt(String purchaseData, String signature) {
        JSONObject json = new JSONObject();
        try {
            // getBytes uses the platform default charset to turn the purchase JSON into bytes
            // before encoding.
            json.put("purchase_data", Base64.encode(purchaseData.getBytes()));
            json.put("signature", signature);
            purchaseData = json.toString();
        } catch (JSONException e) {
        }
        return purchaseData;
    }

}
