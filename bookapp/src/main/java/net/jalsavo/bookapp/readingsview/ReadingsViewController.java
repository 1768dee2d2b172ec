/*
 * Extends the base loadView for the readings screen controller. It binds the catalog view and
 * navigation bar, grows the bar to span the status bar plus a fixed bar height, and links the bar
 * to the catalog view. It then hands the catalog view a detail container, and a dim view on
 * tablets only, each removed from its parent right after.
 */
package net.jalsavo.bookapp.readingsview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.ReadingsViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class ReadingsViewController extends ReadingsViewBaseController {

    public ReadingsViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // Position and width are reused, and only the height is rebuilt. For example, if the
        // status bar is 24 and DP2PX(44.0f) returns 132, the bar becomes 156 tall.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // The bar is handed over only after its frame is updated.
        mCatalogView.setNavibarView(mNavibarView);

        // The catalog view must hold the container before getDetailContainer is read for the
        // detach below.
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // 미리 올라가 있는 뷰는 제거
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // Without a tablet, the dim view is neither looked up nor set, and nothing further is
        // detached.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            // 기존 뷰는 우선 제거
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
