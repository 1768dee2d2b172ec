/*
 * Shows a catalog's widget content in an SBML view owned by a WidgetObjectView, and holds back the
 * appear notification while that content loads in the background. setCatalog fixes the loading
 * mode before handing the catalog on with the widget kind; an appear that arrives before loading
 * ends is recorded in mRequestToAppear and replayed by sbmlViewDidFinishLoading, and a disappear
 * in between just cancels that request.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

//
//  The view which displays the SBML contents
//

public class StoreWidgetView extends StoreCatalogBaseView {
    public StoreWidgetView(Context context) {
        super(context);
    }

    public StoreWidgetView(Context context, Rect bounds) {
        super(context, bounds);
    }

    public StoreWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOwner(WidgetObjectView owner) {
        super.setOwner(owner);
        // Keeps a typed reference so getOwner can return WidgetObjectView without a cast.
        mOwner = owner;
    }

    @Override
    public WidgetObjectView getOwner() {
        return mOwner;
    }

    //===========================================================
    //  Public methods
    //===========================================================

    @Override
    public void setCatalog(StoreCatalog catalog) {
        // The loading mode is fixed before the catalog reaches the superclass; mLoadingDone is
        // reset only for background loads, so foreground loads let didAppear pass straight
        // through.
        getSbmlView().setUsesBackgroundLoading(needsBackgroundLoading());
        if (getSbmlView().usesBackgroundLoading()) {
            mLoadingDone = false;
        }
        super.setCatalog(catalog, "widget");
    }

    @Override
    public boolean needsBackgroundLoading() {
        // The transient display unit never loads in the background; otherwise the owner decides.
        return getDisplayUnit() == DisplayUnit.getTransient() ? false : getOwner().needsBackgroundLoading();
    }

    //=======================================================
    //  PapyrusSbmlViewDataSource protocol
    //=======================================================

    @Override
    public boolean usesModuleLoader() {
        return false;
    }

    //=======================================================
    //  Appearance
    //=======================================================

    @Override
    public void didAppear() {
        if (getSbmlView().usesBackgroundLoading() && !mLoadingDone) {
            mRequestToAppear = true;
        }
        else {
            super.didAppear();
        }
    }

    @Override
    public void didDisappear() {
        // A disappear while an appear is still pending only drops that request, so the superclass
        // does not see a disappear without the matching appear.
        if (!getSbmlView().usesBackgroundLoading() || !mRequestToAppear) {
            super.didDisappear();
        }
        else {
            mRequestToAppear = false;
        }
    }

    //=======================================================
    //  PapyrusSbmlViewDelegate protocol
    //=======================================================

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);
        if (mRequestToAppear) {
            super.didAppear();
        }
        // Both flags change after any pending appear has been delivered, so later didAppear calls
        // go straight to the superclass.
        mRequestToAppear = false;
        mLoadingDone = true;
    }

    @Override
    public void release() {
        super.release();
    }

    protected boolean mLoadingDone;
    protected boolean mRequestToAppear;
    private WidgetObjectView mOwner;
}
