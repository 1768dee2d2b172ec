/*
 * Runs the payment screen: it picks a layout by device type, builds a PaymentRequest, and slides a
 * process view up over the root view. A "payment" action that carries a "method" parameter starts
 * the flow. When the process view's completion handler runs, the delegate receives the result map,
 * and both the process view and the popup controller are dismissed. While mProcessView is
 * non-null, a "page-back" action or a back press shows a confirmation prompt numbered 2001, and
 * didClickButtonAtIndex tears the screen down on button index 1. The product identifier and
 * delegate are read only when the request and completion run, so set them before the payment
 * action fires.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.StoreCatalog;

//-----------------------------------------------------------------------------------------------------------
// [CLASS] PaymentViewBaseController
//-----------------------------------------------------------------------------------------------------------

public class PaymentViewBaseController extends StoreViewBaseController {

    //--------------------------------------------------------------------------
    // [DELEGATE] Delegate
    //--------------------------------------------------------------------------

    public interface Delegate {
        /**
         * Called from the completion handler before the process view and popup are dismissed;
         * dataDict is the handler's parameter cast to a map.
         */
        void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController paymentViewController, HashMap<String, Object> dataDict);
    }

    //--------------------------------------------------------------------------
    // [PROPERTIES]
    //--------------------------------------------------------------------------

    private Delegate mDelegate;
    /**
     * Sent as "product_id" in each request; it is read only when a request is built, so a later
     * change affects only later payments.
     */
    private String mProductIdentifier;
    /**
     * Non-null from presentProcessViewForMethod until dismissProcessView; action and back handling
     * use it to tell whether a payment is in progress.
     */
    protected PaymentProcessBaseView mProcessView;

    //--------------------------------------------------------------------------
    // [CONSTRUCTOR]
    //--------------------------------------------------------------------------

	public PaymentViewBaseController(MainViewBaseController mainController) {
		super(mainController);
	}

    //--------------------------------------------------------------------------
    // [INITIALIZATION]
    //--------------------------------------------------------------------------

    protected String getXmlName() {
        // The layout name is chosen solely by BaseKit.isTablet().
        return BaseKit.isTablet() ? "paymentview_controller_tablet" : "paymentview_controller_phone";
    }

    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "payment";
    }

    //--------------------------------------------------------------------------
    // [PROPERTIES]
    //--------------------------------------------------------------------------

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return this.mDelegate;
    }

    public void setProductIdentifier(String identifier) {
        this.mProductIdentifier = identifier;
    }

    public String getProductIdentifier() {
        return this.mProductIdentifier;
    }

    //--------------------------------------------------------------------------
    // [PROCESSING]
    //--------------------------------------------------------------------------

    public void presentProcessViewForMethod(String method, RunBlock handler) {
        // The view is loaded, placed off-screen, wired up and added to the root view before the
        // slide-in starts.
        final PaymentProcessBaseView processView = PaymentProcessBaseView.loadFromXml();

        {
            float x = 0;
            // The start frame has the root's full size but sits one root height down, just below
            // the visible area; a root 800 tall starts the view at y=800 and animates it to y=0.
            float y = BKView.getBounds(getRootView()).height;
            float w = BKView.getBounds(getRootView()).width;
            float h = BKView.getBounds(getRootView()).height;
            processView.setFrame(new Rect(x,y,w,h));
        }
        // This controller becomes the process view's delegate, and the handler passed to
        // loadRequest is what later reports the result.
        processView.setDelegate(this);
        processView.loadRequest(getPaymentRequestForMethod(method),handler);
        // The view is added only after its frame is set off-screen, so it does not flash in its
        // final place before the animation.
        getRootView().addView(processView);

        // Over a duration of 300, the origin moves to 0,0 while the size stays the root bounds.
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x = 0;
                float y = 0;
                float w = BKView.getBounds(getRootView()).width;
                float h = BKView.getBounds(getRootView()).height;
                processView.setFrame(new Rect(x,y,w,h));
            }
        });

        // Assigned at once rather than when the animation ends, so a back press during the
        // slide-in already triggers the prompt.
        mProcessView = processView;
    }

    public void dismissProcessView() {
        // Captured in a final local because the field is cleared below, before the animation
        // blocks run.
        final PaymentProcessBaseView processView = mProcessView;

        final float x = 0;
        // The target frame mirrors the starting frame of the present animation: full size, pushed
        // down by the root height.
        final float y = BKView.getBounds(getRootView()).height;
        final float w = BKView.getBounds(getRootView()).width;
        final float h = BKView.getBounds(getRootView()).height;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                processView.setFrame(new Rect(x,y,w,h));
            }
        },new BKAnimator.AnimationHandler() {
            @Override
            public void onComplete() {
                // Removed only when the slide-out completes, so the view stays visible while it
                // moves.
                processView.removeFromSuperview();
            }
        });

        // Cleared immediately, so back handling falls through to the default path even while the
        // slide-out is still running.
        mProcessView = null;
    }

    //--------------------------------------------------------------------------
    // [PROTECTED METHODS]
    //--------------------------------------------------------------------------

    protected PaymentRequest getPaymentRequestForMethod(String method) {
        // Each call builds a fresh request; the session key is set only when the cloud reports a
        // login, otherwise the request carries none.
        PaymentRequest request = new PaymentRequest();
        request.setValueForKey("product_id",mProductIdentifier);
        if (getMainCloud().isLoggedIn()) {
            request.setSessionKey(getMainCloud().getSession().getSessionKey());
        }
        request.setAppID(getAppID());
        request.setPaymentMethod(method);
        return request;
    }

    //--------------------------------------------------------------------------
    // [ACTION METHODS]
    //--------------------------------------------------------------------------

    protected void didFireAction(String identifier, PapyrusActionDispatcher sender, PapyrusActionParams params) {
        // A "payment" action without a "method" property does nothing and is not passed to super.
        if (identifier.equals("payment")) {
            String method = params.valueForProperty("method");
            if (method != null) {
                presentProcessViewForMethod(method, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // Unchecked cast of the handler parameter; the delegate is told first,
                        // then the process view and the popup are dismissed in that order.
                        HashMap<String, Object> dataDict = (HashMap<String, Object>)param;
                        mDelegate.paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController.this, dataDict);
                        dismissProcessView();
                        dismissPopupViewController();
                    }
                });
            }
        }
        else if (identifier.equals("page-back") && mProcessView!=null) {
            // Intercepted only while a process view is shown; otherwise "page-back" goes to super.
            // The number 2001 links this prompt to didClickButtonAtIndex, and each string falls
            // back to built-in text.
            promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"), BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
        }
        else {
            super.didFireAction(identifier,sender,params);
        }
    }

    protected void didClickButtonAtIndex(int buttonIndex, int number) {
        // Only prompts numbered 2001 are handled here. Button index 1 tears down both views; any
        // other index leaves the payment in place.
        if (number == 2001) {
            if (buttonIndex == 1) {
                dismissProcessView();
                dismissPopupViewController();
            }
        }
        else {
            super.didClickButtonAtIndex(buttonIndex,number);
        }
    }

    //--------------------------------------------------------------------------
    // [TEMPLATE CALLBACK METHODS]
    //--------------------------------------------------------------------------

    public boolean handleBackPressed() {
        // Returns true to mark the back press as consumed once the prompt is shown; returns false
        // so the caller handles it when no payment is shown.
        if (mProcessView != null) {
            promptMessageWithNumber(2001, BKResources.getLocalizedString(R.string.alert_notify, "알림"), BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"), BKResources.getLocalizedString(R.string.label_cancel, "취소"), BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // [MEMORY METHODS]
    //--------------------------------------------------------------------------

    public void release() {
        super.release();
    }
}
