/*
 * Completes a store page view's inflation. It looks up the navigation bar, detail container,
 * scroll view and dim view into the inherited fields, and resizes the bar to the status bar height
 * plus DisplayUtils.DP2PX(44). It then detaches whichever of the detail container and dim view
 * were found, while the fields keep referring to them.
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
import net.jalsavo.storebase.StorePageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StorePageView extends StorePageBaseView {

    public StorePageView(Context context) {
        super(context);
    }

    public StorePageView(Context context, Rect frame) {
        super(context, frame);
    }

    public StorePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // The base inflation must run before the lookups, or they find nothing.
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
        // Keeps the bar's x, y and width and replaces only the height. For example, 24 px + 132 px
        // = 156 px.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        // A layout without these views leaves the fields null, so each one is detached only when
        // it was found.
        if (mDetailContainer != null) {
            mDetailContainer.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }
}
