/*
 * Adds the recharger screen's own view setup on top of the base loadView. It finds the catalog
 * view and navigation bar, sets the bar's height to the status bar height plus a fixed bar height,
 * and passes the bar to the catalog view. The catalog view also receives a detail container, and
 * on tablets a dim view, both detached from their parents.
 */
package net.jalsavo.bookapp.rechargerview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.RechargerViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class RechargerViewController extends RechargerViewBaseController {

    public RechargerViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    //
    // MARK: 뷰 로딩
    //

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // x, y and bounds width are carried over unchanged. With a status bar of 24 and
        // DP2PX(44.0f) returning 132, the height is set to 156.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // This follows setFrame, so the catalog view receives the bar at its new height.
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // The view placed by the layout is detached, while the catalog view still keeps its
        // reference to it.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // Only tablets get a dim view here; on other devices setDimView is not called.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            // The dim view is detached in the same way as the container, and the catalog view
            // keeps the reference.
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
