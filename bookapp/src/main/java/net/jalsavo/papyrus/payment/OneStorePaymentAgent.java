/*
 * Adapts OneStoreIabHelper to the app's PaymentAgent contract: overrides forward to the shared
 * helper and translate its IabResult and payload into delegate calls. Product queries are split
 * into batches of at most 20, and outstanding batches are tracked until the last callback reports
 * the combined result. A successful purchase becomes a ProductInvoice whose receipt is a JSON
 * object of the plugin's receipt and transaction ID, dated from the first product's start date.
 */
package net.jalsavo.papyrus.payment;

import com.skplanet.dodo.pdu.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StorePoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore 지원
 */
public class OneStorePaymentAgent extends PaymentAgent {
    /**
     * The process-wide singleton, so all agents share the one plugin that startSetup creates.
     */
    private OneStoreIabHelper mIabHelper;

    public OneStorePaymentAgent(String store, String identifier) {
        super(store, identifier);

        mIabHelper = OneStoreIabHelper.getInstance();
    }

    @Override
    public void startSetup(final RunBlock handler) {
        // On failure an alert is shown: the plugin's message and code when a code exists,
        // otherwise a fixed message for locally detected failures. The handler runs in either case
        // with the success flag.
        mIabHelper.startSetup(new OneStoreIabHelper.StartSetupFinishedListener() {
            @Override
            public void onStartSetupFinished(OneStoreIabHelper.IabResult result) {
                if (result.isFailure()) {
                    if (result.getErrorCode() != null)
                        alertMessage(result.getErrorMessage() + " (ERROR=" + result.getErrorCode() + ")");
                    else
                        alertMessage("원스토어 접속 과정에서 오류가 발생했습니다.");
                }
                handler.run(result.isSuccess());
            }
        });
    }

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        try {
            final ArrayList<PaymentProduct> products = new ArrayList<PaymentProduct>();
            // Starts as a copy of all identifiers, and each found product removes its identifier.
            // Identifiers from failed batches, or missing from a reply, remain invalid.
            final ArrayList<String> invalidIdentifiers = new ArrayList<String>(identifiers);

            // Outstanding batches. Each callback removes its own list, and the callback that
            // leaves it empty reports to the delegate.
            final ArrayList<ArrayList<String>> queries = new ArrayList<ArrayList<String>>();

            // Example: 45 identifiers give batches of 20, 20 and 5, with totalCount stepping 0,
            // 20, 40, 45. An empty list sends no query.
            for (int totalCount = 0; totalCount < identifiers.size(); ) {
                final ArrayList<String> identifiersToQuery = new ArrayList<String>();
                int moreCount = Math.min(identifiers.size() - totalCount, 20);
                for (int index = totalCount; index < totalCount + moreCount; index++)
                    identifiersToQuery.add(identifiers.get(index));
                queries.add(identifiersToQuery);

                totalCount += moreCount;

                mIabHelper.queryProducts(identifiersToQuery, new OneStoreIabHelper.QueryProductsFinishedListener() {
                    @Override
                    public void onQueryProductsFinished(OneStoreIabHelper.IabResult result, HashMap<String, Response.Product> productDetails) {
                        if (result.isSuccess()) {
                            for (String identifier : identifiersToQuery) {
                                Response.Product details = productDetails.get(identifier);
                                if (details != null) {
                                    products.add(new OneStoreProduct(identifier, details));
                                    invalidIdentifiers.remove(identifier);
                                }
                            }
                        }

                        // remove(Object) compares list contents, so when two batches are equal the
                        // first equal one is removed; the count still drops by one per callback.
                        queries.remove(identifiersToQuery);
                        if (queries.size() == 0)
                            getDelegate().paymentAgentDidReceiveProducts(OneStorePaymentAgent.this, products, invalidIdentifiers);
                    }
                });
            }
        } catch (Exception e) {
            /* DO NOTHING */
        }
    }

    @Override
    public void purchaseProduct(final PaymentProduct product, final StorePoints points) {
        mIabHelper.purchaseProduct(product.getIdentifier(), product.consumable(), new OneStoreIabHelper.PurchaseProductFinishedListener() {
            @Override
            public void onPurchaseProductFinished(OneStoreIabHelper.IabResult result, Response.Result purchase) {
                if (result.isFailure()) {
                    // A plugin code is converted with BKString.getIntegerValue. Local failures
                    // without a code are reported as 400.
                    int errorCode;
                    if (result.getErrorCode() != null)
                        errorCode = BKString.getIntegerValue(result.getErrorCode());
                    else
                        errorCode = 400;
                    getDelegate().paymentAgentDidFailToPurchaseProductForIdentifierWithError(OneStorePaymentAgent.this, product.getIdentifier(), points, errorCode);
                } else {
                    // The success payload is the payment reply's result, while the invoice is
                    // keyed on the requested identifier.
                    PaymentInvoice invoice = generateInvoice(product.getIdentifier(), purchase);
                    getDelegate().paymentAgentDidPurchaseProductForIdentifier(OneStorePaymentAgent.this, product.getIdentifier(), points, BKArrayList.getArrayWithObjects(new PaymentInvoice[]{invoice}));
                }
            }
        });
    }

    @Override
    public void purchaseProductList(ArrayList<PaymentProduct> productList, StorePoints points) {
    }

    @Override
    public void restorePurchases() {
        mIabHelper.restorePurchases(new OneStoreIabHelper.RestorePurchasesFinishedListener() {
            @Override
            public void onRestorePurchasesFinished(OneStoreIabHelper.IabResult result, HashMap<String, Response.Product> purchases) {
                final ArrayList<ProductInvoice> invoices = new ArrayList<ProductInvoice>();
                getDelegate().paymentAgentDidRestoreProducts(OneStorePaymentAgent.this, invoices);
            }
        });
    }

    /**
     * The receipt comes from buildReceipt, and the fixed strings passed to PurchaseInfo are taken
     * as given. The date comes from the first product's startDate in yyyyMMddHHmmss form. A null
     * or empty startDate uses the current time, an unparseable one leaves the date unset, and a
     * null or empty product list sets no date.
     */
    private static ProductInvoice generateInvoice(String identifier, Response.Result purchase) {
        String receipt = buildReceipt(purchase.receipt, purchase.txid);

        PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, "normal", "onestore", "local");
        if (purchase.product != null && purchase.product.size() > 0) {
            Response.Product product = purchase.product.get(0);
            if (product.startDate != null && product.startDate.length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    purchaseInfo.setPurchaseDate(sdf.parse(product.startDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else
                purchaseInfo.setPurchaseDate(new Date());
        }

        return new ProductInvoice(identifier, purchaseInfo);
    }

    /**
     * Returns a JSON object string with "receipt" and "txid" keys. If building it throws
     * JSONException, the raw receipt is returned unchanged.
     */
    private static String buildReceipt(String receipt, String txid) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", receipt);
            json.put("txid", txid);
            receipt = json.toString();
        } catch (JSONException e) {
            /* DO NOTHING */
        }
        return receipt;
    }
}
