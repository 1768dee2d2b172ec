/*
 * Runs the "my books" screen's bookcase actions: it creates a bookcase from a validated form,
 * removes one after a yes/no prompt, and renames one from a form. Any other action goes to the
 * superclass. Create and rename perform the scheduled done-action and done-script at once. Remove
 * only schedules them, and didClickButtonAtIndex performs them after the user confirms. Between
 * promptToRemoveBookcase and that callback, the bookcase waiting for an answer is held in
 * mBookcaseToPrompt, and prompt number 2001 links the two.
 */
package net.jalsavo.storebase;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MyBooksViewBaseController extends StoreViewBaseController {

    //--------------------------------------------------------------------------------
    // 초기화하기

    public MyBooksViewBaseController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    protected String getXmlName() {
        // The layout name depends only on whether the device is a tablet, so both layouts must
        // exist under these exact names.
        if (BaseKit.isTablet())
            return "mybooksview_controller_tablet";

        return "mybooksview_controller_phone";
    }

    @Override
    protected StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    protected String getDefaultSubcatalog() {
        return "mybooks";
    }

    @Override
    protected void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // The "form" property names the form to read. If it is missing or the form fails
        // validation, nothing happens.
        if (action.equals("bookcase-add")) {
            String formIdentifier = params.valueForProperty("form");

            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());

                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(formIdentifier);

                    // The new bookcase shares the books storage and gets a time-based identifier.
                    // It takes its title from the form's "title" field and is synchronized before
                    // it is added to the bookcase storage.
                    MyBooksItemList bookcase = new MyBooksItemList(getIdentifierForNewBookcase(), getBooksStorage());
                    bookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
                    bookcase.synchronize();

                    getBookcaseStorage().addBookcase(bookcase);

                    // Passing the new bookcase adds its identifier under "bookcase" to the
                    // done-action parameters, and the done-action runs right away with a null
                    // result.
                    scheduleActionWhenDoneWithParams(params, bookcase);
                    performActionWhenDoneWithResult(null);

                    scheduleScriptWhenDoneWithParams(params);
                    performScriptWhenDoneWithResult(null);
                }
            }
        }
        else if (action.equals("bookcase-remove")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);

            if (bookcase != null) {
                // The default bookcase is never removed. The user only sees an alert, and no
                // done-action or script is scheduled.
                if (bookcase == getBookcaseStorage().getDefaultBookcase()) {
                    String message = BKResources.getLocalizedString(R.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다.");
                    alertMessage(message);
                }
                else {
                    // Removal waits for the user's answer, so the done-action and done-script are
                    // only scheduled here and are performed in didClickButtonAtIndex when Yes is
                    // chosen.
                    promptToRemoveBookcase(bookcase);

                    scheduleActionWhenDoneWithParams(params, bookcase);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        }
        else if (action.equals("bookcase-update")) {
            String formIdentifier = params.valueForProperty("form");

            if (formIdentifier != null) {
                StoreBaseView storeView = StoreBaseView.getStoreViewForDescendant(dispatcher.getView());

                if (storeView.validateFormDataForIdentifier(formIdentifier)) {
                    HashMap<String,Object> formData = storeView.getFormDataForIdentifier(formIdentifier);

                    // The form's "bookcase" field holds the identifier of the bookcase to rename.
                    // An identifier that matches nothing leaves everything unchanged and shows no
                    // message.
                    MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(BKHashMap.getStringForKey(formData, "bookcase"));

                    if (bookcase != null) {
                        bookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
                        bookcase.synchronize();

                        String message = BKResources.getLocalizedString(R.string.msg_mybooks_021, "책장 정보가 갱신되었습니다.");
                        showMessage(message);

                        // This uses the base overload, so unlike add and remove, no bookcase
                        // identifier is added to the done parameters.
                        scheduleActionWhenDoneWithParams(params);
                        performActionWhenDoneWithResult(null);

                        scheduleScriptWhenDoneWithParams(params);
                        performScriptWhenDoneWithResult(null);
                    }
                }
            }
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    /**
     * Builds a new parameter map holding the bookcase identifier, then copies any existing done
     * parameters over it, so an existing "bookcase" entry wins. For example, if mParamsWhenDone
     * already maps "bookcase" to "A" and the new bookcase is "B", the result keeps "A".
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params, MyBooksItemList bookcase) {
        super.scheduleActionWhenDoneWithParams(params);

        HashMap<String,Object> paramsWhenDone = new HashMap<String,Object>();
        paramsWhenDone.put("bookcase", bookcase.getIdentifier());

        if (mParamsWhenDone != null)
            paramsWhenDone.putAll(mParamsWhenDone);

        mParamsWhenDone = paramsWhenDone;
    }

    //--------------------------------------------------------------------------------
    // 책장에 접근하기

    public MyBooksItemList getBookcaseForParams(PapyrusActionParams params) {
        // Returns null both when the "bookcase" property is absent and when no stored bookcase has
        // that identifier.
        String bookcaseID = params.valueForProperty("bookcase");

        if (bookcaseID != null) {
            return getBookcaseStorage().getBookcaseForIdentifier(bookcaseID);
        }

        return null;
    }

    //--------------------------------------------------------------------------------
    // 책장 식별자 생성하기

    public String getIdentifierForNewBookcase() {
        // Milliseconds since the epoch are divided by 1000 and truncated, so 1700000000123 gives
        // "1700000000", and the value changes only once per second.
        Date date = new Date();
        return String.valueOf(date.getTime() / 1000);
    }

    //--------------------------------------------------------------------------------
    // 책장 삭제하기

    protected MyBooksItemList mBookcaseToPrompt;

    public void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String messageFormat = BKResources.getLocalizedString(R.string.msg_mybooks_018, "'%s' 책장을 삭제하시겠습니까?");
        String message = String.format(messageFormat, bookcase.getTitle());

        // Number 2001 routes the answer to the branch in didClickButtonAtIndex. "No" is passed
        // before "Yes", and that branch removes the bookcase only for button index 1.
        promptMessageWithNumber(
                2001,
                BKResources.getLocalizedString(R.string.alert_delete_bookcase, "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        mBookcaseToPrompt = bookcase;
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int number) {
        // Answers to prompts with any other number go to the superclass.
        if (number == 2001) {
            if (buttonIndex == 1) {
                // The bookcase leaves storage before the done-action and done-script run, but the
                // held object stays usable, so its title can still fill the confirmation message.
                getBookcaseStorage().removeBookcase(mBookcaseToPrompt);

                performActionWhenDoneWithResult(null);
                performScriptWhenDoneWithResult(null);

                String messageFormat = BKResources.getLocalizedString(R.string.msg_mybooks_020, "'%s' 책장이 삭제되었습니다.");
                String message = String.format(messageFormat, mBookcaseToPrompt.getTitle());

                showMessage(message);
            }

            // Cleared whichever button was chosen, so a later prompt starts with no leftover
            // bookcase.
            mBookcaseToPrompt = null;
        }
        else {
            super.didClickButtonAtIndex(buttonIndex, number);
        }
    }

    @Override
    public void release() {
        super.release();
    }

}
