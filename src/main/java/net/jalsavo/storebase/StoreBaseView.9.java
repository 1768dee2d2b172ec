package net.jalsavo.storebase;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Serves as the sbml delegate for this view and builds the child views of panes, banners and
 * showcases. Each child view receives this view's delegate, its layout and its owning object view.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExport {

    private String mLayout;
    private StoreCatalog mCatalog;
    protected Delegate mDelegate;

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        this.updateStatus();
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        // Object lookups go to the topmost store view when there is one, so identifiers, groups
        // and owners resolve there rather than in this nested view.
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewForIdentifier(identifier) : this.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewsForGroup(group) : this.getObjectViewsForGroup(group);
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        StoreBaseView storeView = this.getTopmostStoreView();
        return storeView != null ? storeView.getObjectViewsForOwner(owner) : this.getObjectViewsForOwner(owner);
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, final PapyrusActionParams params) {
        // Every entry under "params" is copied up to a top-level property, overwriting any
        // property of the same name. Each value must be a String, or the cast throws.
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }

        final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        // A fired action has no control to anchor to, so the dispatcher gets an empty rect.
        dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));

        // The action and the post-action are each queued through performBlockAfterDelay with the
        // same delay, and the action is queued first. They do not run inside this callback. A null
        // action still lets the post-action run.
        if (action != null) {
            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run () {
                    didFireAction(action, dispatcher, params);
                    if (params.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }

        final String postAction = params.valueForProperty("post-action");
        boolean ignorePostAction = params.boolValueForProperty("ignore-post-action", false);
        // The post-action runs only when "ignore-post-action" is not true. Its parameters come
        // only from "post-params", not from the main params. It shares the main action's
        // dispatcher, and "close-popup" is read from its own params.
        if (postAction != null && ignorePostAction == false) {
            HashMap<String, Object> postDict = params.paramsForProperty("post-params");
            final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postDict);

            BaseKit.performBlockAfterDelay(10, new Runnable() {
                @Override
                public void run () {
                    didFireAction(postAction, dispatcher, postParams);
                    if (postParams.boolValueForProperty("close-popup", false)) {
                        dismissPopupView();
                    }
                }
            });
        }
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, final String script, String formIdentifier) {
        // A script bound to a form runs only if that form validates. The form data is read now, at
        // request time, and is not read again when the queued operation runs.
        if (formIdentifier == null || this.validateFormDataForIdentifier(formIdentifier)) {
            final HashMap formData = formIdentifier != null ? this.getFormDataForIdentifier(formIdentifier) : null;
            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    performScript(script, formData);
                }
            };
            this.addOperation(operation);
        }
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
        // Params come from the button's own object, not from the object argument.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(button.getObject());
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }
        // Selected-state adjustments are applied before any action runs, so every later step sees
        // the adjusted params.
        if (button.isSelected()) {
            this.updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(button.getFrame());

        // Runs synchronously and in this order: action, script, post-action, post-script, then
        // analytics.
        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        this.sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects) {
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }
        if (checkBox.isSelected()) {
            this.updateParamsForSelectedState(params);
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(checkBox.getFrame());

        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        this.sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
        // Unlike buttons and check boxes, a state change has no selected-state adjustment.
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(control.getObject());
        HashMap<String, Object> extraParams = params.paramsForProperty("params");
        for (String property : extraParams.keySet()) {
            params.setValueForProperty(property, (String) extraParams.get(property));
        }

        PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
        dispatcher.setView(sbmlView);
        dispatcher.setRect(control.getFrame());

        this.performActionForParams(params, dispatcher);
        this.performScriptForParams(params);

        this.performPostActionForParams(params, dispatcher);
        this.performPostScriptForParams(params);

        this.sendAnalyticsEventForParams(params);
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean rightAnswer) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
        // Without a delegate there is no fullscreen container, and null is returned.
        return mDelegate != null ? mDelegate.getFullscreenViewForStoreView(this) : null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        // State is saved under the object view's state key only when both the key and the params
        // are non-null. Otherwise any earlier entry in the catalog is left unchanged.
        String stateKey = objectView.getStateKey();
        if (stateKey != null) {
            HashMap<String, Object> stateParams = objectView.getStateParams();
            if (stateParams != null) {
                mCatalog.setStateParamsForIdentifier(stateParams, stateKey);
            }
        }
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        String stateKey = objectView.getStateKey();
        if (stateKey != null) {
            // Restoring is skipped when nothing was saved under the key, so the view keeps its
            // current state.
            HashMap<String, Object> stateParams = mCatalog.getStateParamsForIdentifier(stateKey);
            if (stateParams != null) {
                objectView.setStateParams(stateParams);
            }
        }
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
        StoreBaseView topmostView = this.getTopmostContentView();
        if (topmostView != null) {
            // The frame is converted out of the old parent's coordinates before addView moves the
            // view, because once it is re-parented the old parent can no longer be used to convert
            // it. The view keeps its place on screen. Nothing happens when there is no topmost
            // content view.
            objectView.setFrame(BKView.convertRect(objectView.getFrame(), (View) objectView.getParent(), topmostView));
            topmostView.addView(objectView);
        }
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        this.freezeWithMessage(message);
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        this.unfreeze();
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        this.addOperation(operation);
    }

    @Override
    public PanesPaneView panesViewGetPaneViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
        // Builder rule used by the pane, cell, header, page and toolbar methods below: an
        // unextended unit is extended first and set in the completion. didAppear then runs only if
        // the view is attached by then. A null or already extended unit is set at once.
        final PanesPaneView paneView = new PanesPaneView(this.getContext(), new Rect(panesView.getPaneSize()));
        paneView.setDelegate(mDelegate);
        paneView.setOwner(panesView);
        paneView.setLayout(mLayout);
        paneView.setIndex(index);
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit paneUnit = displayUnit;
            paneView.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    paneView.setDisplayUnit(paneUnit, panesView.getCatalog());
                    if (paneView.getParent() != null)
                        paneView.didAppear();
                }
            });
        } else {
            paneView.setDisplayUnit(displayUnit, panesView.getCatalog());
        }
        return paneView;
    }

    @Override
    public PanesNavibarViewCell panesViewGetNavibarCellForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit, int index) {
        final PanesNavibarViewCell cell = new PanesNavibarViewCell(this.getContext(), new Rect(panesView.getNavibarCellSize()));
        cell.setDelegate(mDelegate);
        cell.setOwner(panesView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit cellUnit = displayUnit;
            cell.extendDisplayUnit(displayUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    cell.setDisplayUnit(cellUnit, panesView.getCatalog());
                    if (cell.getParent() != null) {
                        cell.didAppear();
                    }
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, panesView.getCatalog());
        }
        return cell;
    }

    @Override
    public PanesHeaderView panesViewGetHeaderViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        // The header starts at the panes' bounds size, and each positive header width or height
        // overrides one side. For example, bounds 320x480 with header height 44 and width 0 give
        // 320x44. sizeToFit runs only when both values are zero.
        final PanesHeaderView headerView = new PanesHeaderView(this.getContext(), panesView.getBounds());
        Size headerSize = panesView.getBounds().size();
        if (panesView.getHeaderWidth() > 0.0f) {
            headerSize.width = panesView.getHeaderWidth();
        }
        if (panesView.getHeaderHeight() > 0.0f) {
            headerSize.height = panesView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(panesView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit headerUnit = displayUnit;
            headerView.extendDisplayUnit(headerUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    headerView.setDisplayUnit(headerUnit, panesView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    if (panesView.getHeaderWidth() == 0.0f && panesView.getHeaderHeight() == 0.0f) {
                        headerView.sizeToFit();
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, panesView.getCatalog());
            if (panesView.getHeaderWidth() == 0.0f && panesView.getHeaderHeight() == 0.0f) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public PanesToolbarView panesViewGetToolbarViewForDisplayUnit(PanesObjectView panesView, DisplayUnit displayUnit) {
        final PanesToolbarView toolbarView = new PanesToolbarView(this.getContext(), panesView.getBounds());
        // Only the toolbar height can be overridden. The width always follows the panes' bounds,
        // and sizeToFit runs only when the toolbar height is zero.
        Size headerSize = panesView.getBounds().size();
        if (panesView.getToolbarHeight() > 0.0) {
            headerSize.height = panesView.getToolbarHeight();
        }
        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(panesView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit toolbarUnit = displayUnit;
            toolbarView.extendDisplayUnit(toolbarUnit, panesView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    toolbarView.setDisplayUnit(toolbarUnit, panesView.getCatalog());
                    if (toolbarView.getParent() != null) {
                        toolbarView.didAppear();
                    }
                    if (panesView.getToolbarHeight() == 0.0) {
                        toolbarView.sizeToFit();
                    }
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, panesView.getCatalog());
            toolbarView.didAppear();
            if (panesView.getToolbarHeight() == 0.0) {
                toolbarView.sizeToFit();
            }
        }
        return toolbarView;
    }

    @Override
    public void panesViewDidAppearPaneAtIndex(PanesObjectView panesView, int index) {
        // The pane is told it appeared before the delegate hears about it.
        PanesPaneView paneView = panesView.getViewForPaneAtIndex(index);
        if (paneView != null) {
            paneView.didAppearForOwner();
        }
        if (mDelegate != null) {
            mDelegate.storeViewDidAppearPaneAtIndexForPanesView(this, index, panesView);
        }
    }

    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerView, DisplayUnit displayUnit) {
        final BannerPageView pageView = new BannerPageView(this.getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit pageUnit = displayUnit;
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    pageView.setDisplayUnit(pageUnit, bannerView.getCatalog());
                    if (pageView.getParent() != null) {
                        pageView.didAppear();
                    }
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }
        return pageView;
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearForOwner();
        }
    }

    @Override
    public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit, int index) {
        // The class and size of each cell are chosen per index by the showcase, so cells can
        // differ by position.
        Class cellClass = showcaseView.getClassForCellAtIndex(index);
        Size cellSize = showcaseView.getSizeForCellAtIndex(index);
        final ShowcaseViewCell cell = ShowcaseViewCell.createViewForClass(cellClass, this.getContext(), cellSize);
        cell.setDelegate(mDelegate);
        cell.setOwner(showcaseView);
        cell.setLayout(mLayout);
        cell.setIndex(index);
        cell.setBackground(showcaseView.getBackgroundColorForCellAtIndex(index));
        cell.setExpiryLabelsHidden(showcaseView.isExpiryLabelsHidden());
        // Selection and focus are evaluated only for a non-null unit. The selected color is
        // applied only when the unit is selectable.
        if (displayUnit != null) {
            cell.setSelected(showcaseView.isSelectedCellForDisplayUnit(cell, displayUnit));
            cell.setFocused(showcaseView.isFocusedCellForDisplayUnit(cell, displayUnit));
            if (displayUnit.selectable()) {
                cell.setSelectedColor(showcaseView.getSelectedColor());
            }
        }
        // Data extension applies only when the showcase extends data.
        if (displayUnit != null && showcaseView.extendsData()) {
            if (displayUnit.isExtended() == false) {
                final DisplayUnit cellUnit = displayUnit;
                cell.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // The extension completion calls didDisappear before setting the real
                        // content. Unlike the other builders, it does not call didAppear.
                        cell.didDisappear();
                        cell.setDisplayUnit(cellUnit, showcaseView.getCatalog());
                    }
                });
            } else {
                cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            }
            // If extension is still pending, the cell gets DisplayUnit.getTransient() so that it
            // is returned with a catalog. The completion replaces it with the real unit later.
            if (cell.getCatalog() == null) {
                cell.setDisplayUnit(DisplayUnit.getTransient(), showcaseView.getCatalog());
            }
        }
        // Covers a null displayUnit and showcases that do not extend data. In both cases the unit,
        // even a null one, is set directly with no extension.
        if (cell.getCatalog() == null) {
            cell.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }
        return cell;
    }

    @Override
    public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseHeaderView headerView = new ShowcaseHeaderView(this.getContext(), showcaseView.getBounds());
        Size headerSize = showcaseView.getBounds().size();
        if (showcaseView.getHeaderWidth() > 0.0f) {
            headerSize.width = showcaseView.getHeaderWidth();
        }
        if (showcaseView.getHeaderHeight() > 0.0f) {
            headerSize.height = showcaseView.getHeaderHeight();
        }
        headerView.setDelegate(mDelegate);
        headerView.setOwner(showcaseView);
        headerView.setLayout(mLayout);
        headerView.setFrame(new Rect(headerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit headerUnit = displayUnit;
            headerView.extendDisplayUnit(headerUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    headerView.setDisplayUnit(headerUnit, showcaseView.getCatalog());
                    if (headerView.getParent() != null) {
                        headerView.didAppear();
                    }
                    // Only a header with both width and height of zero is sized to its content.
                    // Because that happens after the showcase may already have laid out, the
                    // showcase is laid out again, but only if the header is attached. The
                    // synchronous branch sizes the header before it is returned, so it needs no
                    // relayout.
                    if (showcaseView.getHeaderWidth() == 0.0f && showcaseView.getHeaderHeight() == 0.0f) {
                        headerView.sizeToFit();
                        if (headerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            headerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getHeaderWidth() == 0.0f && showcaseView.getHeaderHeight() == 0.0f) {
                headerView.sizeToFit();
            }
        }
        return headerView;
    }

    @Override
    public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseFooterView footerView = new ShowcaseFooterView(this.getContext(), showcaseView.getBounds());
        Size footerSize = showcaseView.getBounds().size();
        if (showcaseView.getFooterWidth() > 0.0f) {
            footerSize.width = showcaseView.getFooterWidth();
        }
        if (showcaseView.getFooterHeight() > 0.0f) {
            footerSize.height = showcaseView.getFooterHeight();
        }
        footerView.setDelegate(mDelegate);
        footerView.setOwner(showcaseView);
        footerView.setLayout(mLayout);
        footerView.setFrame(new Rect(footerSize));
        if (displayUnit != null && displayUnit.isExtended() == false) {
            final DisplayUnit footerUnit = displayUnit;
            footerView.extendDisplayUnit(footerUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object param) {
                    footerView.setDisplayUnit(footerUnit, showcaseView.getCatalog());
                    if (footerView.getParent() != null) {
                        footerView.didAppear();
                    }
                    if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f) {
                        footerView.sizeToFit();
                        if (footerView.getParent() != null) {
                            showcaseView.updateLayout();
                        }
                    }
                }
            });
        } else {
            footerView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getFooterWidth() == 0.0f && showcaseView.getFooterHeight() == 0.0f) {
                footerView.sizeToFit();
            }
        }
        return footerView;
    }

}
