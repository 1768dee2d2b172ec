/*
 * Finishes inflating a store detail view by storing its navigation bar and scroll view. It gives
 * the bar a height equal to the status bar height plus DisplayUtils.DP2PX(44), keeping x, y and
 * width. Unlike the catalog and page views, it has no detail container or dim view to detach.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.StoreDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreDetailView extends StoreDetailBaseView {

    public StoreDetailView(Context context) {
        super(context);
    }

    public StoreDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // The base inflation runs first, so both lookups below search the inflated layout.
        super.onInflateView();

        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView) findViewById(R.id.sbmlView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // For example, a 24 px status bar plus a DP2PX(44) of 132 gives a 156 px bar.
        mNavibarView.setFrame(new Rect(x,y,w,h));
    }
}
