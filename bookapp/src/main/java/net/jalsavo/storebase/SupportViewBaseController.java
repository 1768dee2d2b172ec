/*
 * Runs the support screen, whose "inquiry" action checks a form, sends a user inquiry through the
 * main cloud and waits for a cloud callback. The controller observes the cloud only between
 * viewWillAppear and viewDidDisappear. mSendingInquiry marks a request sent from here as pending,
 * and a callback shows an alert, unfreezes the screen and clears the flag only while that flag is
 * set.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SupportViewBaseController extends StoreViewBaseController {
    /**
     * Set by sendInquiry and cleared by either cloud callback; callbacks that arrive while it is
     * false are ignored.
     */
    boolean mSendingInquiry;

    public SupportViewBaseController(MainViewBaseController parentController) {
        super(parentController);
    }

    protected String getXmlName() {
        if (BaseKit.isTablet())
            return "supportview_controller_tablet";
        else
            return "supportview_controller_phone";
    }

    public void viewWillAppear() {
        super.viewWillAppear();

        getMainCloud().addObserver(this);
    }

    public void viewDidDisappear() {
        super.viewDidDisappear();

        getMainCloud().removeObserver(this);
    }

    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog() {
        return "support";
    }

    protected void sendInquiry(UserInquiry inquiry) {
        // The second argument is the fallback text used for the localized message.
        String message = BKResources.getLocalizedString(R.string.info_registering, "\ub4f1\ub85d\uc911");

        // The screen stays frozen until one of the cloud callbacks unfreezes it.
        freezeWithMessage(message);

        getMainCloud().sendInquiry(inquiry);
        mSendingInquiry = true;
    }

    /**
     * Handles "inquiry" only when the params name a form that validates; the form's email, tel,
     * message and otid fields are copied into the inquiry, and the when-done action and script are
     * scheduled before the result arrives.
     */
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("inquiry")) {
            String formIdentifier = params.valueForProperty("form");

            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());

                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(formIdentifier);

                    UserInquiry inquiry = new UserInquiry();

                    inquiry.setEmail(BKHashMap.getStringForKey(formData, "email"));
                    inquiry.setTel(BKHashMap.getStringForKey(formData, "tel"));
                    inquiry.setMessage(BKHashMap.getStringForKey(formData, "message"));
                    inquiry.setOtid(BKHashMap.getStringForKey(formData, "otid"));

                    sendInquiry(inquiry);

                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**
     * On success it shows an alert and runs the when-done action and script with a null result
     * before unfreezing.
     */
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
        if (mSendingInquiry) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_031,
                    "\ubb38\uc758\uc0ac\ud56d\uc774 \ub4f1\ub85d\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");

            alertMessage(message);

            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);

            unfreeze();

            mSendingInquiry = false;
        }
    }

    /**
     * On failure it shows an alert and unfreezes, and no when-done action or script is run.
     */
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {
        if (mSendingInquiry) {
            String message = BKResources.getLocalizedString(R.string.msg_cloud_999,
                    "\uc694\uccad\uc744 \uc644\ub8cc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");

            alertMessage(message);

            unfreeze();

            mSendingInquiry = false;
        }
    }

    public void release() {
        super.release();
    }
}
