/*
 * Lists the stored bookcases as showcase display units, one unit per bookcase in
 * `mBookcaseStorage`. When the `has-default-bookcase` property is true, storage index 0 is hidden:
 * the unit count drops by one and every display index is shifted up by one. Removing a bookcase
 * through the `remove` action takes two steps. `performAction` checks the request and opens prompt
 * 1001, keeping the target in `mBookcaseToPrompt`. `didClickButtonAtIndex` then either deletes it
 * and runs the scheduled action and script, or cancels them. The `update` action retitles a
 * bookcase from form data and runs its follow-ups at once.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * ShowcaseObjectのサブクラスで、保持する本棚の一覧を表示する。
 */
@SuppressWarnings({"UnusedDeclaration"})
public class BookcasesObjectView extends ShowcaseObjectView {
    // Bookcase waiting for the user's answer, set by `promptToRemoveBookcase` and read and cleared
    // in `didClickButtonAtIndex` for prompt 1001.
    protected MyBooksItemList mBookcaseToPrompt;

    // When true, storage index 0 is skipped by `getNumberOfDisplayUnits`, `getDisplayUnitAtIndex`
    // and `getDisplayUnitsAtRange`.
    private boolean mHasDefaultBookcase;

    /**
     * 指定されたフレームを使って新しい本棚オブジェクトを初期化する。
     * @param frame 本棚オブジェクトのフレーム。
     */
    public BookcasesObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * バインドするオブジェクトを設定する。
     * @param object バインドするオブジェクト。
     */
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // A missing property yields false, so every bookcase is then listed.
        this.mHasDefaultBookcase = boolValueForProperty("has-default-bookcase", false);
    }

    /**
     * 指定された識別子に関連付けられた本棚をストレージから削除する。
     * @param identifier 表示単位の識別子。
     */
    public void removeCellForIdentifier(String identifier) {
        // The bookcase is deleted from storage first; an identifier with no bookcase still reaches
        // the superclass so its cell is removed.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase != null) {
            mBookcaseStorage.removeBookcase(bookcase);
        }

        super.removeCellForIdentifier(identifier);
    }

    /**
     * 選択されている本棚をストレージから削除する。
     */
    public void removeSelectedCells() {
        // Walks from the last index down because `getDisplayUnitAtIndex` resolves by storage
        // position; deleting a higher index first keeps the lower indexes still to be visited
        // pointing at the same bookcases. Non-null entries mark selected cells.
        for (int i = mSelectedArray.size() - 1; i >= 0; i--) {
            if (mSelectedArray.get(i) != null) {
                DisplayUnit displayUnit = getDisplayUnitAtIndex(i);
                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());
                if (bookcase != null) {
                    mBookcaseStorage.removeBookcase(bookcase);
                }
            }
        }
    
        // The superclass updates the cells after storage already reflects the deletions.
        super.removeSelectedCells();
    }

    protected int getNumberOfDisplayUnits() {
        // Example: 4 stored bookcases with a default bookcase give 3 display units.
        return mHasDefaultBookcase ? mBookcaseStorage.getNumberOfBookcases() - 1 : mBookcaseStorage.getNumberOfBookcases();
    }

    protected DisplayUnit getDisplayUnitAtIndex(int index) {
        if (mHasDefaultBookcase) {
            // Display index 0 maps to storage index 1 when the default bookcase is hidden.
            index += 1;
        }

        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
        return getDisplayUnitForBookcase(bookcase);
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range) {
        // Applies the same default-bookcase shift as `getDisplayUnitAtIndex`, so range and
        // single-index lookups agree; units are appended in enumeration order.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                if (mHasDefaultBookcase) {
                    index += 1;
                }

                MyBooksItemList bookcase = mBookcaseStorage.getBookcaseAtIndex(index);
                displayUnits.add(getDisplayUnitForBookcase(bookcase));
            }
        });

        return displayUnits;
    }

    public DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        // Unknown identifiers give null instead of a display unit.
        return (bookcase != null) ? getDisplayUnitForBookcase(bookcase) : null;
    }

    /**
     * 本棚オブジェクト内のフォーム、ステージ、セルで使用するテンプレート変数を返す。
     * @return テンプレート変数のディクショナリ。
     */
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = null;
        }

        return variables;
    }

    /**
     * 本棚オブジェクトからの出力で使用するテンプレート変数を返す。
     * @param displayUnit 表示単位。
     * @return テンプレート変数のディクショナリ。
     */
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        // The display unit's identifier is the raw bookcase identifier (see
        // `getDisplayUnitForBookcase`), so it can be passed straight to storage.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());

        if (variables == null) {
            variables = new HashMap<String, String>();
        }

        // Item count as a decimal string, e.g. 12 items gives "12"; the same value is also put in
        // the environment.
        variables.put("ITEM_COUNT", String.valueOf(bookcase.getNumberOfItems()));

        return variables;
    }

    /**
     * 環境変数を返す。
     * @return 環境変数を格納するディクショナリ。
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = null;
        }

        return environment;
    }

    /**
     * 表示単位から得られる環境変数を返す。
     * @param displayUnit 表示単位。
     * @return 環境変数を格納するディクショナリ。
     */
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(displayUnit.getIdentifier());

        if (environment == null) {
            environment = new HashMap<String, String>();
        }

        environment.put("ITEM_COUNT", String.valueOf(bookcase.getNumberOfItems()));

        return environment;
    }

    /**
     * オブジェクトに特定のアクションを実行させる。
     * @param action アクションの名前。
     * @param params アクションの実行時に使用するパラメータ。
     */
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("remove")) {
            // A missing `bookcase` parameter or an unknown identifier ends the action silently,
            // without scheduling anything.
            String identifier = params.valueForProperty("bookcase");
            if (identifier == null) {
                return;
            }

            MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
            if (bookcase == null) {
                return;
            }

            // Compared by reference with storage's default bookcase; the default is refused with
            // an alert and no follow-up is scheduled.
            if (bookcase == mBookcaseStorage.getDefaultBookcase()) {
                String message = BKResources.getLocalizedString(
                        R.string.msg_mybooks_019,
                        "기본 책장은 삭제할 수 없습니다.");

                alertMessage(message);

                return;
            }

            // The prompt answer arrives later, so the follow-up action and script are only
            // scheduled here and are run or cancelled in `didClickButtonAtIndex`.
            this.promptToRemoveBookcase(bookcase);
            this.scheduleActionWhenDoneWithParams(params);
            this.scheduleScriptWhenDoneWithParams(params);
        } else if (action.equals("update")) {
            String formIdentifier = params.valueForProperty("form");
            // Nothing happens unless the named form exists and validates.
            if (formIdentifier == null || !validateFormDataForIdentifier(formIdentifier)) {
                return;
            }

            HashMap<String, Object> formData = getFormDataForIdentifier(formIdentifier);
            // The form's `bookcase` field carries the target bookcase identifier.
            MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(BKHashMap.getStringForKey(formData, "bookcase"));
            if (bookcase == null) {
                return;
            }

            bookcase.setTitle(BKHashMap.getStringForKey(formData, "title"));
            bookcase.synchronize();

            String message = BKResources.getLocalizedString(
                    R.string.msg_mybooks_021,
                    "책장 정보가 갱신되었습니다.");

            showMessage(message);

            // No confirmation is needed here, so each follow-up is scheduled and performed
            // immediately, with a null result.
            this.scheduleActionWhenDoneWithParams(params);
            this.performActionWhenDoneWithResult(null);
            this.scheduleScriptWhenDoneWithParams(params);
            this.performScriptWhenDoneWithResult(null);
        } else {
            super.performAction(action, params);
        }
    }

    protected DisplayUnit getDisplayUnitForBookcase(MyBooksItemList bookcase) {
        HashMap<String, Object> dataDict = new HashMap<String, Object>();
        // The cache key is prefixed, e.g. identifier "abc" gives "BOOKCASES:abc". The
        // `DisplayUnit` itself is created with the raw identifier, which the lookups above depend
        // on. An already cached unit is returned as is.
        String identifier = String.format("BOOKCASES:%s", bookcase.getIdentifier());

        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);
        if (displayUnit == null) {
            dataDict.put("id", identifier);
            dataDict.put("bookcase", bookcase.getIdentifier());
            // Both `bookcase` and `value` carry the bookcase identifier.
            dataDict.put("value", bookcase.getIdentifier());
            dataDict.put("title", bookcase.getTitle());

            displayUnit = new DisplayUnit(bookcase.getIdentifier(), "showcase", "bookcases", dataDict);

            cacheDisplayUnit(displayUnit);
        }

        return displayUnit;
    }

    protected void promptToRemoveBookcase(MyBooksItemList bookcase) {
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_018,
                "‘%s’ 책장을 삭제하시겠습니까?");

        String message = String.format(template, bookcase.getTitle());

        // Number 1001 routes the answer to the matching case in `didClickButtonAtIndex`. The "yes"
        // label is passed second, and button index 1 is treated there as confirmation.
        this.promptMessageWithNumber(
                1001,
                BKResources.getLocalizedString(R.string.alert_delete_bookcase, "책장 삭제 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null);

        // Stored only after the prompt is issued, and read when the answer for 1001 arrives.
        mBookcaseToPrompt = bookcase;
    }

    /**
     * 書棚削除の確認メッセージのボタンがクリックされた時に呼び出される。
     * @param buttonIndex クリックされたボタンのインデックス。
     * @param number 確認メッセージの番号。
     */
    public void didClickButtonAtIndex(int buttonIndex, int number) {
        // Answers to any other prompt number are ignored and leave `mBookcaseToPrompt` untouched.
        switch (number) {
        case 1001:
            if (buttonIndex == 1) {
                // Goes through `removeCellForIdentifier` so both storage and the cell drop the
                // bookcase.
                removeCellForIdentifier(mBookcaseToPrompt.getIdentifier());

                this.performActionWhenDoneWithResult(null);
                this.performScriptWhenDoneWithResult(null);

                String template = BKResources.getLocalizedString(R.string.msg_mybooks_020,
                        "‘%s’ 책장이 삭제되었습니다.");

                // The title is read from the held reference, which still exists after the storage
                // deletion.
                String message = String.format(template, mBookcaseToPrompt.getTitle());
                showMessage(message);
            } else {
                // Declining drops the follow-ups scheduled in `performAction`.
                this.cancelScheduledActionWhenDone();
                this.cancelScheduledScriptWhenDone();
            }

            // Cleared after either button so a stale bookcase is never reused.
            mBookcaseToPrompt = null;
        }
    }
}
