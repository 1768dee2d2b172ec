/*
 * Fills the catalog view's subview fields after the base class inflates its layout. It then
 * resizes the navigation bar and detaches the detail container and the dim view. Subclasses such
 * as StoreCategoryView call this method first and then adjust the same fields, so they start from
 * the values it leaves in mDetailContainer and mDimView.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCatalogView extends StoreCatalogBaseView {

    public StoreCatalogView(Context context) {
        super(context);
    }

    public StoreCatalogView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreCatalogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCatalogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // The base inflation must run first, or findViewById has no inflated layout to search.
        super.onInflateView();

        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        mDetailContainer = (BKView) findViewById(R.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView) findViewById(R.id.sbmlView);
        mDimView = (BKView) findViewById(R.id.dimView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // The new height is the status bar height plus DP2PX(44); position and width are kept. For
        // example, 24 + 132 gives 156 px.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        // Either view may be missing from a layout, so each one is detached only when its lookup
        // found it.
        if (mDetailContainer != null) {
            mDetailContainer.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }
}
