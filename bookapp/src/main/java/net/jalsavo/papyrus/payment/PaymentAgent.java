/*
 * Holds a store name and identifier, a delegate and helpers that show dialogs for payment flows.
 * startSetup and restoreProcessingPurchases pass true to their handler through
 * BaseKit.performBlockAfterDelay, and the processing-purchase queries report none. No method here
 * calls the delegate; it is only stored and returned. promptMessageWithNumber maps each button to
 * an index and sends it, with the caller's number, to didClickButtonAtIndex, which does nothing
 * unless a subclass overrides it.
 */
package net.jalsavo.papyrus.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StorePoints;

public class PaymentAgent
{
    /**
     * Callbacks for the outcome of a product query, a single or list purchase, a restore, and a
     * request to complete purchases; each failure callback carries an int error code.
     */
    public interface Delegate {
        void paymentAgentDidReceiveProducts(PaymentAgent agent, ArrayList<PaymentProduct> products, ArrayList<String> invalidIdentifiers);
        void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent agent, String identifier, StorePoints storePoints, ArrayList<PaymentInvoice> paymentInvoices);
        void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent agent, ArrayList<String> identifiers, StorePoints storePoints, ArrayList<PaymentInvoice> paymentInvoices);
        void paymentAgentDidRestoreProducts(PaymentAgent agent, ArrayList<ProductInvoice> productInvoices);
        void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent agent, ArrayList<ProductInvoice> productInvoices);
        void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, int errorCode);
        void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent agent, String identifier, StorePoints storePoints, int errorCode);
        void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent agent, ArrayList<String> identifiers, StorePoints storePoints, int errorCode);
        void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent agent, int errorCode);
    }

    private String mStore;
    private String mIdentifier;
    private Delegate mDelegate;

    public PaymentAgent(String storeName, String storeIdentifier)
    {
        mStore = storeName;
        mIdentifier = storeIdentifier;
    }

    public void startSetup(RunBlock handler)
    {
        // The handler gets true on every call, scheduled with a delay of 10 through BaseKit rather
        // than run inline.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public String getStore()
    {
        return mStore;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public void queryProductsForIdentifiers(ArrayList<String> identifiers)
    {
    }

    public void purchaseProduct(PaymentProduct product, StorePoints storePoints)
    {
    }

    public void purchaseProductList(ArrayList<PaymentProduct> products, StorePoints storePoints)
    {
    }

    public void completePurchase(ProductInvoice invoice)
    {
    }

    public void restorePurchases()
    {
    }

    public void restoreProcessingPurchases(RunBlock handler)
    {
        // Same scheduling as startSetup: the handler always receives true.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public ArrayList<ProductInvoice> getProcessingPurchases()
    {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    // about processing purchases.

    public boolean hasProcessingPurchases()
    {
        return false;
    }

    public boolean canQueryProcessingPurchases()
    {
        return false;
    }

    // alert methods.

    public void alertMessage(String message)
    {
        // The dialog is attached to the topmost view controller as its context, and it can be
        // cancelled, so the back action also closes it.
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler(String message, RunBlock handler)
    {
        // The handler runs with null only when OK is pressed; because the dialog can be cancelled,
        // closing it another way skips the handler.
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                handler.run(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Button indices depend on whether a cancel title is given: with cancel No and others Yes,
     * Later, No gives 0, Yes 1 and Later 2; without a cancel title, Yes gives 0 and Later 1.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles)
    {
        Context context = BKViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(BKString.getStringByUnescapingNewline(message));

        // setup positive button.

        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            // The cancel button takes index 0 when present, which moves the first other button to
            // 1.
            final int buttonIndex = (cancelButtonTitle != null) ? 1 : 0;
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    PaymentAgent.this.didClickButtonAtIndex(buttonIndex, number);
                    dialog.dismiss();
                }
            });
        }

        // setup negative button.

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // The cancel button is always reported as index 0.
                    PaymentAgent.this.didClickButtonAtIndex(0, number);
                    dialog.dismiss();
                }
            });
        }

        // setup neutral buttons.

        if (otherButtonTitles != null) {
            for (int index = 1; index < otherButtonTitles.length; index++) {
                // Other titles after the first continue the numbering from the positive button,
                // offset by one when a cancel button exists.
                final int buttonIndex = index + ((cancelButtonTitle != null) ? 1 : 0);
                builder.setNeutralButton(otherButtonTitles[index], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        PaymentAgent.this.didClickButtonAtIndex(buttonIndex, number);
                        dialog.dismiss();
                    }
                });
            }
        }

        // create AlertDialog.

        AlertDialog dialog = builder.create();
        // Not cancellable, so the dialog closes only through a button and every close reports an
        // index; with no cancel title and no other titles it has no buttons and the user cannot
        // close it.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Receives the button index and the number passed to promptMessageWithNumber, so an override
     * can tell which prompt was answered.
     */
    protected void didClickButtonAtIndex(int index, int number)
    {
    }

}
