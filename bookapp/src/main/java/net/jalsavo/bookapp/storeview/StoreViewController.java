/*
 * Prepares the store screen once the base controller has loaded it. It finds the catalog view and
 * the navigation bar, and sizes the bar to the status bar height plus DisplayUtils.DP2PX(44). It
 * hands the bar to the catalog view, then detaches the catalog view's detail container, and on
 * tablets its dim view too.
 */
package net.jalsavo.bookapp.storeview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.StoreViewBaseController;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreViewController extends StoreViewBaseController {

    public StoreViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // Calling the base first makes the loaded views available to findViewById.
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // Only the height is replaced. For example, a 24 px status bar plus 132 px gives 156 px,
        // while the position and the width from getBounds are kept.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // The container is stored on the catalog view before it is detached, so the catalog view
        // can still reach it once it is out of the layout.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // On phones no dim view is set here, and getDimView returns whatever the catalog view
        // already held.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
