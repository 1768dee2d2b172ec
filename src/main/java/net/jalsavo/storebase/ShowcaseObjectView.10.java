package net.jalsavo.storebase;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.HistoryList;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;

public class ShowcaseObjectView extends StoreObjectView implements BKTileView.DataSource, BKTileView.Delegate,
        BKGridView.DataSource, BKGridView.Delegate {
    protected ShowcaseObjectViewImpl mImpl;

    protected DisplayUnit mDisplayUnitForSlaveCell;

    protected ArrayList<CellObjectView> mCellViews;
    protected ArrayList<PapyrusObjectView> mEditViews;
    protected ArrayList<PapyrusObjectView> mScrollFollowers;

    protected ArrayList<PapyrusButton> mPurchaseButtons;
    protected ArrayList<PapyrusLabel> mPriceLabels;
    protected ArrayList<PapyrusLabel> mSelectedCountLabels;

    protected MainStore mMainStore;
    private StoreCatalog mCatalog;

    protected HistoryList mHistoryList;
    protected ShowcasePurchasesHelper mPurchasesHelper;

    protected boolean mLockBackgroundLoading;

    private boolean mSelectable;

    protected int mFocusedIndex;

    private boolean mEditing;
    protected int mSelectedCount;
    protected ArrayList<Boolean> mSelectedArray;

    private boolean mHistoryEnabled;

    public interface DataSource {
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit,
                                                           int flatIndex);

        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView,
                                                                             DisplayUnit displayUnit);

        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);

        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit);
    }

    public interface Delegate extends BKScrollView.Delegate {
        void showcaseViewWillDisplayCellAtIndex(ShowcaseObjectView showcaseView, int flatIndex);

        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int flatIndex);

        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int flatIndex);

        void showcaseViewDidRequestToUpdateCell(ShowcaseObjectView showcaseView, ShowcaseViewCell showcaseViewCell,
                                                DisplayUnit displayUnit);
    }

    /**
     * Builds a new view on every call. The owner must be a StoreBaseView, or the cast throws.
     */
    protected View getLoadMoreView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());

        StoreBaseView baseView = (StoreBaseView) getOwner();
        moreView.setDelegate(baseView.getDelegate());
        moreView.setOwner(this);

        moreView.setType("loadmore", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();

        return moreView;
    }

    protected View getReloadView() {
        ShowcaseMoreView moreView = new ShowcaseMoreView(getContext(), getBounds());

        StoreBaseView baseView = (StoreBaseView) getOwner();
        moreView.setDelegate(baseView.getDelegate());
        moreView.setOwner(this);

        moreView.setType("reload", mCatalog);
        moreView.sizeToFit();
        moreView.didAppear();

        return moreView;
    }

    /**
     * Returns null when the property is unset or the identifier does not resolve to a
     * StoreObjectView.
     */
    protected StoreObjectView getAlternateToolbarOwner() {
        String alternateOwner = valueForProperty("alternate-toolbar-owner", null);
        if (alternateOwner != null) {
            PapyrusObjectView owner = getDelegate().objectViewGetObjectViewForIdentifier(this, alternateOwner);

            if (owner instanceof StoreObjectView) {
                return (StoreObjectView) owner;
            }
        }
        return null;
    }

    /**
     * Only a view with a non-empty identifier can have controls bound to it.
     */
    protected void configureControls() {
        String identifier = getIdentifier();

        if (identifier.length() > 0) {
            ArrayList<PapyrusObjectView> results = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);

            if (results.size() > 0) {
                configureControlsForObjectViews(results);
            }
        }
    }

    /**
     * Every view is checked as a scroll follower first, whatever its type. Purchase buttons start
     * disabled until a price arrives, and they show a spinner only when no label is preset. Price
     * labels likewise spin only when they have no preset text. Cell views are kept only when their
     * "owner" is exactly this view's identifier.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView view : objectViews) {
            configureScrollFollowerForObjectView(view);

            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) view;
                String type = button.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.add(button);
                } else if (type.equals("purchase")) {
                    String label = button.valueForProperty("label", null);
                    mPurchaseButtons.add(button);
                    button.setEnabled(false);

                    if (label == null) {
                        button.startActivityIndicator();
                    }
                }
            } else if (view instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) view;
                String type = checkBox.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.add(checkBox);
                }
            } else if (view instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) view;
                String type = label.valueForProperty("type");

                if (type.equals("price")) {
                    mPriceLabels.add(label);

                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.add(label);
                }
            } else if (view instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) view;
                String owner = cellView.valueForProperty("owner");

                if (owner.length() > 0) {
                    String identifier = getIdentifier();

                    if (owner.equals(identifier)) {
                        mCellViews.add(cellView);
                    }
                }
            }
        }
    }

    /**
     * Mirrors configureControlsForObjectViews, so its type and owner checks must match that
     * method. Otherwise a view stays in a list after removal.
     */
    protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
        for (PapyrusObjectView objectView : objectViews) {
            removeScrollFollowerForObjectView(objectView);

            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;
                String type = button.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.remove(button);
                } else if (type.equals("purchase")) {
                    mPurchaseButtons.remove(button);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
                String type = checkBox.valueForProperty("type");

                if (type.equals("edit")) {
                    mEditViews.remove(checkBox);
                }
            } else if (objectView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel) objectView;
                String type = label.valueForProperty("type");

                if (type.equals("price")) {
                    mPriceLabels.remove(label);
                } else if (type.equals("selected-count")) {
                    mSelectedCountLabels.remove(label);
                }
            } else if (objectView instanceof CellObjectView) {
                CellObjectView cellView = (CellObjectView) objectView;
                String owner = cellView.valueForProperty("owner");

                if (owner.length() > 0) {
                    String identifier = getIdentifier();

                    if (owner.equals(identifier)) {
                        mCellViews.remove(cellView);
                    }
                }
            }
        }
    }

    protected void configureScrollFollowerForObjectView(PapyrusObjectView objectView) {
        boolean informsScroll = objectView.followsScroll();

        if (informsScroll) {
            mScrollFollowers.add(objectView);
        }
    }

    /**
     * followsScroll() is read again here, so it must give the same answer as at registration, or
     * the view is not removed.
     */
    protected void removeScrollFollowerForObjectView(PapyrusObjectView objectView) {
        boolean informsScroll = objectView.followsScroll();

        if (informsScroll) {
            mScrollFollowers.remove(objectView);
        }
    }

    /**
     * Only empties the lists; the controls themselves are left as they are.
     */
    protected void resetControls() {
        mEditViews.clear();
        mPurchaseButtons.clear();
        mPriceLabels.clear();
        mSelectedCountLabels.clear();
        mCellViews.clear();
        mScrollFollowers.clear();
    }

    /**
     * The lists can still hold destroyed views, so each one is checked before it is updated. Edit
     * controls show their selected state while editing.
     */
    protected void updateControls() {
        for (PapyrusObjectView objectView : mEditViews) {
            if (objectView instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) objectView;

                if (!button.destroyed()) {
                    button.setSelected(mEditing);
                }
            } else if (objectView instanceof PapyrusCheckBox) {
                PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;

                if (!checkBox.destroyed()) {
                    checkBox.setSelected(mEditing);
                }
            }
        }

        for (final PapyrusButton purchaseButton : mPurchaseButtons) {
            if (!purchaseButton.destroyed()) {
                updatePurchaseButton(purchaseButton);
            }
        }

        for (final PapyrusLabel priceLabel : mPriceLabels) {
            if (!priceLabel.destroyed()) {
                updatePriceLabel(priceLabel);
            }
        }

        for (final PapyrusLabel selectedCountLabel : mSelectedCountLabels) {
            if (!selectedCountLabel.destroyed()) {
                updateSelectedCountLabel(selectedCountLabel);
            }
        }
    }

    /**
     * Every slave cell gets the same unit, and that unit is remembered in
     * mDisplayUnitForSlaveCell.
     */
    protected void updateSlaveCellsWithDisplayUnitAtIndex(int flatIndex) {
        DisplayUnit displayUnit = getDisplayUnitAtIndexForCell(flatIndex);
        for (CellObjectView cellView : mCellViews) {
            cellView.setDisplayUnit(displayUnit);
        }
        mDisplayUnitForSlaveCell = displayUnit;
    }

    /**
     * Asks for the price asynchronously and updates the button in the callback. A null price
     * changes nothing, so the button stays disabled and keeps its spinner. An empty price means
     * the product is already bought: the button shows the purchase-done label and stays disabled.
     * Any other price becomes the label and enables the button. The callback checks destroyed()
     * because the button may be gone by the time the price arrives.
     */
    protected void updatePurchaseButton(final PapyrusButton purchaseButton) {
        // The product key defaults to "product". Points are looked up only when the "points"
        // property is set.
        String productKey = purchaseButton.valueForProperty("product-key", "product");
        StorePoints points = null;

        String pointsIdentifier = purchaseButton.valueForProperty("points", null);
        if (pointsIdentifier != null) {
            points = mMainStore.getPointsForIdentifier(pointsIdentifier);
        }

        boolean ignoreCache = purchaseButton.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;

                if (price != null && !purchaseButton.destroyed()) {
                    if (price.length() > 0) {
                        purchaseButton.setLabel(price);
                        purchaseButton.setEnabled(true);
                    } else {
                        purchaseButton.setLabel(BKResources.getLocalizedString(R.string.label_purchase_done, "구매 완료"));
                        purchaseButton.setEnabled(false);
                    }

                    purchaseButton.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Fills the label from an asynchronous price query. A null price becomes an empty string, so
     * the spinner is always stopped here, unlike on the purchase button. Every "#_" in the format
     * is replaced: for example, the format "Price: #_" with the price "$1.99" gives "Price:
     * $1.99".
     */
    protected void updatePriceLabel(final PapyrusLabel priceLabel) {
        String productKey = priceLabel.valueForProperty("product-key", "product");
        StorePoints points = null;

        String pointsIdentifier = priceLabel.valueForProperty("points", null);
        if (pointsIdentifier != null) {
            points = mMainStore.getPointsForIdentifier(pointsIdentifier);
        }

        boolean ignoreCache = priceLabel.boolValueForProperty("ignore-cache", false);
        mPurchasesHelper.queryPriceForProductKeyWithHandler(productKey, points, ignoreCache, new RunBlock() {
            @Override
            public void run(Object param) {
                String price = (String) param;
                String format = priceLabel.formatForProperty("format", "#_");
                String replacement = (price != null ? price : "");

                if (!priceLabel.destroyed()) {
                    priceLabel.setText(format.replace("#_", replacement));
                    priceLabel.stopActivityIndicator();
                }
            }
        });
    }

    /**
     * Writes mSelectedCount into every "#_" of the format: for example, "#_ selected" with a count
     * of 3 gives "3 selected". This method does not check destroyed(); updateControls() does that
     * before calling it.
     */
    protected void updateSelectedCountLabel(PapyrusLabel selectedCountLabel) {
        String format = selectedCountLabel.formatForProperty("format", "#_");
        String replacement = String.valueOf(mSelectedCount);
        selectedCountLabel.setText(format.replace("#_", replacement));
    }

    /**
     * Does nothing when no cell view exists at the index, when the cell is extending, or when the
     * owner is not a Delegate.
     */
    protected void updateDisplayUnitForCellAtIndex(DisplayUnit displayUnit, int flatIndex) {
        ShowcaseViewCell cellView = mImpl.getViewForCellAtIndex(flatIndex);

        if (cellView != null && !cellView.isExtending()) {
            if (getOwner() instanceof Delegate) {
                Delegate delegate = (Delegate) getOwner();
                delegate.showcaseViewDidRequestToUpdateCell(this, cellView, displayUnit);
            }
        }
    }

    protected String getSubcatalogForParams(PapyrusActionParams params) {
        String subcatalog;

        subcatalog = params.valueForProperty("subcatalog");
        if (subcatalog == null) {
            subcatalog = null;
        }
        return subcatalog;
    }

    /**
     * Resolves the "category" param. It looks first in the catalog, then in the named subcatalog.
     * If neither has the category, it builds a placeholder unit with "has-own-sbml" = "yes", owned
     * by the subcatalog when one was tried, otherwise by the catalog. It returns null only when
     * the "category" param is missing.
     */
    protected DisplayUnit getCategoryForParams(PapyrusActionParams params) {
        DisplayUnit category = null;
        String categoryIdentifier = params.valueForProperty("category");

        if (categoryIdentifier != null) {
            category = mCatalog.getCategoryForIdentifier(categoryIdentifier);
            String subcatalogId = params.valueForProperty("subcatalog");
            String ownerIdentifier = mCatalog.getIdentifier();

            if (category == null && subcatalogId != null) {
                category = mCatalog.getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalogId);
                ownerIdentifier = subcatalogId;
            }

            if (category == null) {
                final String finalCategoryIdentifier = categoryIdentifier;
                HashMap<String, Object> dataDict = new HashMap<String, Object>() {
                    {
                        put("id", finalCategoryIdentifier);
                        put("has-own-sbml", "yes");
                    }
                };
                category = new DisplayUnit(categoryIdentifier, "category", ownerIdentifier, dataDict);
            }
        }

        return category;
    }

    /**
     * A missing "sortorder" gives NOORDER.
     */
    protected StoreCatalog.ShowcaseSortOrder getSortOrderForParams(PapyrusActionParams params) {
        StoreCatalog.ShowcaseSortOrder sortOrder;
        String sortOrderStr = params.valueForProperty("sortorder");

        sortOrder = (sortOrderStr != null ? sortOrderForValue(sortOrderStr) : StoreCatalog.ShowcaseSortOrder.NOORDER);
        return sortOrder;
    }

    /**
     * Handles a tap on the cell at flatIndex. The cell there must exist, because it is
     * dereferenced without a null check. Outside edit mode, the action and script run 10 ms later
     * through BaseKit, while analytics and history are sent right away. In edit mode, the tap only
     * toggles the cell's selection. The owner delegate is told about every tap, even for cells
     * that are not selectable.
     */
    protected void didSelectCellAtIndex(int flatIndex) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(flatIndex);

        if (mSelectable && cell.getDisplayUnit() != null) {
            if (cell.getDisplayUnit().selectable()) {
                if (!mEditing) {
                    BaseKit.performBlockAfterDelay(10L, new Runnable() {
                        @Override
                        public void run() {
                            performActionWhenSelectedForCell(cell);
                            performScriptWhenSelectedForCell(cell);
                        }
                    });

                    /* Analytics */
                    sendAnalyticsEventWhenSelectedForCell(cell);

                    /* History */
                    if (mHistoryEnabled && mHistoryList != null) {
                        // The identifier is recorded and the list is synchronized straight away,
                        // only when history is enabled and a list exists.
                        mHistoryList.recordItem(cell.getDisplayUnit().getIdentifier());
                        mHistoryList.synchronize();
                    }

                    // The focused index moves only on a normal tap, never while editing.
                    mFocusedIndex = flatIndex;
                } else {
                    cell.setSelected(!cell.isSelected());

                    if (cell.isSelected()) {
                        // mSelectedArray marks selected cells with true and unselected ones with
                        // null, never false. It must already hold at least flatIndex + 1 entries,
                        // or set() throws.
                        mSelectedArray.set(flatIndex, true);
                    } else {
                        mSelectedArray.set(flatIndex, null);
                    }
                }

                if (!destroyed()) {
                    updateSlaveCellsWithDisplayUnitAtIndex(flatIndex);
                }

                // Background loading is locked only for the length of this updateStatus() call and
                // unlocked right after.
                mLockBackgroundLoading = true;
                updateStatus();
                mLockBackgroundLoading = false;
            }
        }

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate) getOwner();
            delegate.showcaseViewDidSelectCellAtIndex(this, flatIndex);
        }
    }

    /**
     * Handles a long press on the cell at flatIndex. Unlike a tap, it runs the long-press action
     * and script in edit mode too, and it changes no selection state. The cell must exist. The
     * owner delegate is always notified.
     */
    protected void didLongPressCellAtIndex(int flatIndex) {
        ShowcaseViewCell cell = mImpl.getViewForCellAtIndex(flatIndex);

        if (mSelectable && cell.getDisplayUnit() != null) {
            if (cell.getDisplayUnit().selectable()) {
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        performActionWhenLongPressedForCell(cell);
                        performScriptWhenLongPressedForCell(cell);
                    }
                });

                /* Analytics */
                sendAnalyticsEventWhenLongPressedForCell(cell);

                boolean vibrate = boolValueForProperty("vibrate-when-long-pressed", false);

                if (vibrate) {
                }
            }
        }

        if (getOwner() instanceof Delegate) {
            Delegate delegate = (Delegate) getOwner();
            delegate.showcaseViewDidLongPressCellAtIndex(this, flatIndex);
        }
    }

    /**
     * Owner-targeted actions run on this view; all others are passed on through didFireAction.
     */
    protected void performActionForCell(String action, ShowcaseViewCell cell, PapyrusActionParams params) {
        /* Fire Action */
        boolean isOwnerTargeted = isOwnerTargetedForParams(params);

        if (isOwnerTargeted) {
            performAction(action, params);
        } else {
            didFireAction(action, params);
        }
    }

    /**
     * Runs only when "post-action" is set. Its params come from "post-params" merged with the
     * cell's unit data.
     */
    protected void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postAction = params.valueForProperty("post-action");

        if (postAction != null) {
            HashMap<String, Object> postParams = params.paramsForProperty("post-params");
            postParams = getDataDictForActionParams(postParams, cell.getDisplayUnit());

            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(postParams);
            dataParams.setDisplayUnit(cell.getDisplayUnit());

            boolean isOwnerTargeted = isOwnerTargetedForParams(dataParams);

            if (isOwnerTargeted) {
                performActionForCell(postAction, cell, dataParams);
            } else {
                params.setValueForProperty("ignore-post-action", "yes");
                didFireAction(postAction, dataParams);
            }
        }
    }

    /**
     * Runs the post-script when no "post-form" is named, or when the named form validates. Form
     * data is passed only when a form is named.
     */
    protected void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
        String postScript = params.valueForProperty("post-script");

        if (postScript != null) {
            String formIdentifier = params.valueForProperty("post-form");

            if (formIdentifier == null || (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formData = (formIdentifier != null) ? getFormDataForIdentifier(formIdentifier) : null;
                performScriptForDisplayUnit(postScript, cell.getDisplayUnit(), formData);
            }
        }
    }

    /**
     * Order matters here: the main action first, then the post-action, then the post-script. All
     * of them get the same dataParams, which hold the unit's data merged into the selection
     * params.
     */
    protected void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
        /* Action/Script */
        String action = getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        HashMap<String, Object> params = getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit());
        params = getDataDictForActionParams(params, cell.getDisplayUnit());

        PapyrusDataActionParams dataParams = new PapyrusDataActionParams(params);
        dataParams.setDisplayUnit(cell.getDisplayUnit());

        boolean isOwnerTargeted = isOwnerTargetedForParams(dataParams);

        if (isOwnerTargeted) {
            performActionForCell(action, cell, dataParams);
        } else {
            // This is set before forwarding. The post-action below still runs from this view in
            // either branch.
            dataParams.setValueForProperty("ignore-post-action", "yes");
            didFireAction(action, dataParams);
        }

        /* Post-Action/Script */
        performPostActionForCell(cell, dataParams);
        performPostScriptForCell(cell, dataParams);
    }

    /**
     * Resolves the selection action in this order: the unit's "action-when-selected", then the
     * unit's "action", then this view's "action-when-selected@<template>" (for example
     * "action-when-selected@book" for the template "book"), then this view's plain
     * "action-when-selected". An empty string counts as missing, and the result may be null.
     */
    protected String getActionWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        String action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action-when-selected");

        if (action == null || action.length() == 0) {
            action = BKHashMap.getStringForKey(displayUnit.getDataDict(), "action");
        }
        if (action == null || action.length() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("action-when-selected@%s", template);

                if (key != null) {
                    action = valueForProperty(key, null);
                }
            }
            if (action == null || action.length() == 0) {
                action = valueForProperty("action-when-selected", null);
            }
        }
        return action;
    }

    /**
     * Uses the same fallback order as the action lookup, with "params-when-selected" and "params".
     * An empty map counts as missing, and the result may be null.
     */
    protected HashMap<String, Object> getParamsWhenSelectedForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, Object> params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params-when-selected");

        if (params == null || params.size() == 0) {
            params = BKHashMap.getParamsForKey(displayUnit.getDataDict(), "params");
        }
        if (params == null || params.size() == 0) {
            String template = getTemplateForDisplayUnit(displayUnit);

            if (template != null && template.length() > 0) {
                String key = String.format("params-when-selected@%s", template);

                if (key != null) {
                    params = paramsForProperty(key);
                }
            }
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-selected");
            }
        }

        return params;
    }

    /**
     * Runs only for a non-empty script. A missing or empty form identifier skips validation.
     */
    protected void performScriptWhenSelectedForCell(ShowcaseViewCell cell) {
        String script = getScriptWhenSelectedForDisplayUnit(cell.getDisplayUnit());

        if (script != null && script.length() > 0) {
            String formIdentifier = getFormWhenSelectedForDisplayUnit(cell.getDisplayUnit());

            if (formIdentifier == null || formIdentifier.length() == 0 ||
                    (formIdentifier != null && validateFormDataForIdentifier(formIdentifier))) {
                HashMap formData = getFormDataForIdentifier(formIdentifier);
                performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
            }
        }
    }
}
