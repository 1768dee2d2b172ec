/*
 * Extends the base loadView for the sensor screen controller. It binds the catalog view and
 * navigation bar, raises the bar's height by the status bar height, and registers the bar with the
 * catalog view. It then sets a detail container, and a dim view only on tablets, each taken off
 * its parent once assigned.
 */
package net.jalsavo.bookapp.sensorview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SensorViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class SensorViewController extends SensorViewBaseController {

    public SensorViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // The bar's x, y and bounds width stay as they are, and the height is replaced. For
        // example, a 24 status bar plus 132 from DP2PX(44.0f) gives 156.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // Registration comes after resizing, so the catalog view gets the bar with its final
        // frame.
        mCatalogView.setNavibarView(mNavibarView);

        // Setting the container first makes the getDetailContainer call in the detach step return
        // it.
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // 미리 올라가 있는 뷰는 제거
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // The dim view branch is skipped on devices that are not tablets.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            // 기존 뷰는 우선 제거
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
