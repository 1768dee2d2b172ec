package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as data source and delegate for both the tile and the grid view.
 */
public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    protected MyBooksStorage mBooksStorage;
    protected BookcaseStorage mBookcaseStorage;
    protected RecentBookList mRecentBooks;
    protected MainStore mMainStore;
    protected MainAnalytics mMainAnalytics;

    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;
    private String mAlternateName;

    protected String mKeywordToSearch;
    protected ArrayList<Boolean> mSelectedArray;
    protected IndexSet mIndexesToPrompt;


    //
    // Managing actions
    //

    protected String getScriptWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        // Lookup order: the unit's "script-when-selected", then the unit's "script", then the view
        // property "script-when-selected@<template>", then the plain view property. An empty
        // string counts as missing. For example, template "grid" gives the key
        // "script-when-selected@grid".
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-selected");
        if (value == null || value.length() == 0)
            value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("script-when-selected@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("script-when-selected", null);
        }

        return value;
    }

    protected String getFormWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-selected");
        if (value == null || value.length() == 0)
            value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("form-when-selected@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("form-when-selected", null);
        }

        return value;
    }

    protected void sendAnalyticsEventWhenSelectedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        // A missing or empty event map sends nothing. Otherwise the "category", "action", "label"
        // and "value" entries are read from it.
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    protected HashMap<String, Object> getAnalyticsEventWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params;

        // Lookup order: the unit's "analytics-event-when-selected", then the unit's
        // "analytics-event", then the view's templated property, then the plain property. An empty
        // map counts as missing.
        params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-selected");
        if (params == null || params.size() == 0)
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("analytics-event-when-selected@%s", template);

                if (key != null)
                    params = paramsForProperty(key);
            }

            if (params == null || params.size() == 0)
                params = paramsForProperty("analytics-event-when-selected");
        }

        return params;
    }

    protected void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
        String action = getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> params = getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> dataDict = getDataDictForActionParams(params, cell.getDisplayUnit());

        PapyrusActionParams actionParams = new PapyrusDataActionParams(dataDict);
        actionParams.setDisplayUnit(cell.getDisplayUnit());

        // When the action is not aimed at this view, it is marked "ignore-post-action" before
        // being handed on. The post-action and post-script below run on both paths.
        if (isOwnerTargetedForParams(actionParams)) {
            performActionForCell(action, cell, actionParams);
        } else {
            actionParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, actionParams);
        }

        performPostActionForCell(cell, actionParams);
        performPostScriptForCell(cell, actionParams);
    }

    /**
     * Same fallback chain as the selection lookups, but without a short alias key such as
     * "action".
     */
    protected String getActionWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("action-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("action-when-long-pressed", null);
        }

        return value;
    }

    protected HashMap<String, Object> getParamsWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> value;

        // The unit's params come first, then "params-when-long-pressed@<template>", then the plain
        // view property. This may still return null, which getDataDictForActionParams accepts.
        value = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-long-pressed");
        if (value == null || value.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("params-when-long-pressed@%s", template);

                if (key != null)
                    value = paramsForProperty(key);
            }

            if (value == null || value.size() == 0)
                value = paramsForProperty("params-when-long-pressed");
        }

        return value;
    }

    protected void performScriptWhenLongPressedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (script != null && script.length() > 0) {
            HashMap<String, Object> formData;

            String formName = getFormWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
            // The script runs only when no form is named or the named form validates. With no
            // form, the form data is fetched for the null or empty name.
            if (formName == null || formName.length() == 0 || validateFormDataForIdentifier(formName)) {
                formData = getFormDataForIdentifier(formName);

                performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
            }
        }
    }

    protected String getScriptWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "script-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("script-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("script-when-long-pressed", null);
        }

        return value;
    }

    protected String getFormWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        String value;

        value = BKHashMap.getStringForKey(displayUnit.getDataDict(), "form-when-long-pressed");
        if (value == null || value.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("form-when-long-pressed@%s", template);

                if (key != null)
                    value = valueForProperty(key, null);
            }

            if (value == null || value.length() == 0)
                value = valueForProperty("form-when-long-pressed", null);
        }

        return value;
    }

    protected void sendAnalyticsEventWhenLongPressedForCell(ShowcaseViewCell cell) {
        HashMap<String, Object> analyticsEvent = getAnalyticsEventWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
        if (analyticsEvent != null && analyticsEvent.size() > 0) {
            mMainAnalytics.sendEventForCategory(
                    BKHashMap.getStringForKey(analyticsEvent, "category"),
                    BKHashMap.getStringForKey(analyticsEvent, "action"),
                    BKHashMap.getStringForKey(analyticsEvent, "label"),
                    BKHashMap.getNumberForKey(analyticsEvent, "value"));
        }
    }

    protected HashMap<String, Object> getAnalyticsEventWhenLongPressedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params;

        // There is no short alias key here. The templated and plain view properties are the only
        // fallbacks.
        params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "analytics-event-when-long-pressed");
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("analytics-event-when-long-pressed@%s", template);

                if (key != null)
                    params = paramsForProperty(key);
            }

            if (params == null || params.size() == 0)
                params = paramsForProperty("analytics-event-when-long-pressed");
        }

        return params;
    }

    /**
     * Keys are layered in a fixed order, each later layer overwriting the earlier: the base keys
     * first, then the unit's own data, then params. A unit whose data holds "catalog" replaces the
     * catalog id, and params override both. mCatalog must be set before this is called.
     */
    protected HashMap<String, Object> getDataDictForActionParams(HashMap<String, Object> params, DisplayUnit displayUnit) {
        HashMap<String, Object> dataDict = new HashMap<>();

        dataDict.put("display-unit", displayUnit.getIdentifier());
        dataDict.put("catalog", mCatalog.getIdentifier());
        // "subcatalog" is added only together with a category.
        if (mCategory != null) {
            if (mSubcatalog != null)
                dataDict.put("subcatalog", mSubcatalog);
            dataDict.put("category", mCategory.getIdentifier());
        }
        if (mAlternateName != null)
            dataDict.put("alternate-name", mAlternateName);

        // Data from display unit

        dataDict.putAll(displayUnit.getDataDict());

        if (params != null)
            dataDict.putAll(params);

        return dataDict;
    }

    //
    // Helper functions
    //

    protected String valueForSortOrder(StoreCatalog.ShowcaseSortOrder sortOrder) {
        // Any value outside the three known orders, null included, maps to "noorder".
        return sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? "ascending"
                : sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING ? "descending"
                : sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM ? "random" : "noorder";
    }

    protected StoreCatalog.ShowcaseSortOrder sortOrderForValue(String value) {
        // value must be non-null. Unknown strings map to NOORDER, so the two methods round-trip
        // for the four orders.
        return value.equals("ascending") ? StoreCatalog.ShowcaseSortOrder.ASCENDING
                : value.equals("descending") ? StoreCatalog.ShowcaseSortOrder.DESCENDING
                : value.equals("random") ? StoreCatalog.ShowcaseSortOrder.RANDOM : StoreCatalog.ShowcaseSortOrder.NOORDER;
    }

    protected void discardBookForItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            // cancelDownloading takes no item, so it is called whenever a discarded item is still
            // queued. The queue is then saved and the recent list synchronized once, after the
            // loop.
            if (mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.cancelDownloading();
            }
            mBooksStorage.removeItemInDownloadQueue(item);
            item.discardBook();
            item.synchronize();
            mRecentBooks.removeItem(item); // discarded
        }
        mBooksStorage.saveDownloadQueue();
        mRecentBooks.synchronize();

        // The count template is always formatted first. One item swaps in the singular text, and
        // an empty list shows a count of 0.
        String template = BKResources.getLocalizedString(R.string.msg_mybooks_012, "%d권의 도서 데이터가 제거되었습니다.");
        String message = String.format(template, items.size());

        if (items.size() == 1) {
            message = BKResources.getLocalizedString(R.string.msg_mybooks_011, "도서 데이터가 제거되었습니다.");
        }

        showMessage(message);
    }

    protected void downloadItemsInBookcase(ArrayList<MyBooksItem> items) {
        for (MyBooksItem item : items) {
            // Items already queued are skipped, so repeated calls never add an item twice.
            if (!mBooksStorage.containsItemInDownloadQueue(item)) {
                mBooksStorage.addItemToDownloadQueue(item);
            }
        }
        mBooksStorage.saveDownloadQueue();

        String message = BKResources.getLocalizedString(R.string.msg_data_004, "다운로드가 예약되었습니다.");
        showMessage(message);
    }

    //
    // Handling bookcase(s)
    //

    protected MyBooksItemList getCurrentBookcase() {
        return mBookcaseStorage.getDefaultBookcase();
    }

    protected MyBooksItemList getBookcaseForIdentifier(String identifier) {
        // This never returns null. A missing bookcase is created and registered, so later calls
        // with the same identifier get that same instance.
        MyBooksItemList bookcase = mBookcaseStorage.getBookcaseForIdentifier(identifier);
        if (bookcase == null) {
            bookcase = new MyBooksItemList(identifier, mBooksStorage);
            mBookcaseStorage.addBookcase(bookcase);
        }
        return bookcase;
    }

    //
    // Handling bookcase item(s)
    //

    protected MyBooksGroup getSeriesForIdentifierInBookcase(String seriesId, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(seriesId);

        // A missing or non-group item yields a new group that is not added to the bookcase.
        return item instanceof MyBooksGroup ? (MyBooksGroup) item : new MyBooksGroup(seriesId, mMainStore);
    }

    protected MyBooksItem getItemForIdentifierInBookcase(String itemCode, MyBooksItemList bookcase) {
        MyBooksItem item = bookcase.getItemForIdentifier(itemCode);

        // Check all items if not found
        if (item == null)
            item = mBooksStorage.getItemForIdentifier(itemCode);

        return item;
    }

    protected MyBooksItem getItemForDisplayUnitAtIndex(int index) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(index);
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
        // Only null falls through to "series". An empty "item" string is still used, and the
        // lookup is always made in the default bookcase.
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");

        return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
    }

    protected MyBooksItem getItemForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "item");
        if (identifier == null)
            identifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), "series");

        return getItemForIdentifierInBookcase(identifier, getCurrentBookcase());
    }

    protected IndexSet getIndexesForActionWithParams(PapyrusActionParams actionParams) {
        IndexSet indexes;

        // A "display-unit" param targets that one cell. Without it, the action applies to the
        // current selection.
        String displayUnitId = actionParams.valueForProperty("display-unit");
        if (displayUnitId != null) {
            int index = getIndexOfCellForIdentifier(displayUnitId);
            // 2147483646 marks a cell that was not found
            indexes = index != 2147483646 ? IndexSet.getIndexSetWithIndex(index) : new IndexSet();
        } else {
            indexes = getIndexesForSelectedCells();
        }

        return indexes;
    }

    protected IndexSet getIndexesForSelectedCells() {
        IndexSet indexes = new IndexSet();

        for (int i = 0; i < mSelectedArray.size(); i++) {
            // Any non-null entry marks its index as selected, whatever its Boolean value.
            if (mSelectedArray.get(i) != null) {
                indexes.add(i);
            }
        }

        return indexes;
    }

    protected ArrayList<MyBooksItem> getItemsInBookcaseAtIndexes(IndexSet indexes) {
        final ArrayList<MyBooksItem> items = new ArrayList<>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                MyBooksItem bookItems = getItemForDisplayUnitAtIndex(index);

                // A series expands into its member items, so the result can hold more items than
                // there are indexes. The order follows index enumeration.
                if (bookItems instanceof MyBooksGroup) {
                    MyBooksGroup series = (MyBooksGroup) bookItems;
                    items.addAll(series.getItems());
                } else {
                    items.add(bookItems);
                }
            }
        });

        return items;
    }

    //
    // Invoking user interactions
    //

    protected void promptToDiscardBooksAtIndexes(IndexSet indexes) {
        String message;
        String template;

        template = BKResources.getLocalizedString(R.string.msg_mybooks_010, "%1$d권의 도서 데이터를 제거하시겠습니까?");
        // The count is the number of cells, so a series counts as one.
        message = String.format(template, indexes.size());

        // For a single cell, the title replaces the count text.
        if (indexes.size() == 1) {
            MyBooksItem item = getItemForDisplayUnitAtIndex(indexes.get(0));

            template = BKResources.getLocalizedString(R.string.msg_mybooks_009, "「%s」의 도서 데이터를 제거하시겠습니까?");
            message = String.format(template, item.getTitle());
        }

        // 1001 tags this prompt. The indexes are recorded in mIndexesToPrompt after it is raised.
        promptMessageWithNumber(
                1001,
                BKResources.getLocalizedString(R.string.alert_discard_book, "도서 데이터 제거 확인"),
                message,
                BKResources.getLocalizedString(R.string.label_no, "아니오"),
                BKResources.getLocalizedString(R.string.label_yes, "예"),
                null
        );

        mIndexesToPrompt = indexes;
    }

    //
    // Script Data
    //

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object setValue) {
        Object getValue = null;

        // "category" and "keyword" return null when unset and are not passed to super.
        if (key.equals("category")) {
            if (mCategory != null)
                getValue = mCategory.getDataDict();
        } else if (key.equals("keyword")) {
            if (mKeywordToSearch != null)
                getValue = mKeywordToSearch;
        } else if (key.equals("selected-cells")) {
            ArrayList<Object> result = new ArrayList<>();
            getValue = result;

            // Every index up to the size of mSelectedArray is visited, and units without data are
            // left out.
            for (int i = 0; i < mSelectedArray.size(); i++) {
                DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(i);
                if (displayUnit != null && displayUnit.getDataDict() != null)
                    result.add(displayUnit.getDataDict());
            }
        } else {
            getValue = super.scriptDataForKey(context, key, setValue);
        }

        return getValue;
    }

    //
    // Delegate protocol
    //

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView view, ShowcaseViewCell cell, DisplayUnit displayUnit);

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView view, int index);

        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView view, int index);

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView view, int index);
    }

    //
    // DataSource protocol
    //

    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit headerUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit footerUnit);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit emptyUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit introUnit);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView view, DisplayUnit toolbarUnit);

        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView view, DisplayUnit displayUnit, int index);
    }
}
