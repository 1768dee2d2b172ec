/*
 * Finishes the purchases screen setup after calling the base loadView. It binds the catalog view
 * and navigation bar from the layout, stretches the bar's height to cover the status bar, and
 * gives the catalog view the bar and a detail container, plus a dim view on tablets only. The
 * container and dim view are detached from their parents right after being handed over.
 */
package net.jalsavo.bookapp.purchasesview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.PurchasesViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class PurchasesViewController extends PurchasesViewBaseController {

    public PurchasesViewController(MainViewBaseController mainController) {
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
        // Only the height changes: x and y come from the frame and width from the bounds. For
        // example, a status bar of 24 and a DP2PX(44.0f) result of 132 give a height of 156,
        // whatever height the layout set.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // The bar is passed after setFrame, so the catalog view gets it with its final frame.
        mCatalogView.setNavibarView(mNavibarView);

        // setDetailContainer must run before getDetailContainer, or the detach below acts on
        // whatever the catalog view held before.
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // 미리 올라가 있는 뷰는 제거
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // On devices that are not tablets, no dim view is looked up or set here.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            // 기존 뷰는 우선 제거
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
