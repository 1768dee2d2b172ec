/*
 * Sets up the about screen's catalog view once the base controller has loaded. loadView looks up
 * the catalog and navigation bar by id and resizes the bar to cover the status bar. It then hands
 * the bar to the catalog view and detaches the detail container from the hierarchy. On tablets it
 * also detaches the dim view. The catalog view keeps references to the detached views.
 */
package net.jalsavo.bookapp.aboutview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.AboutViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class AboutViewController extends AboutViewBaseController {

    public AboutViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // The base loadView runs first, and the id lookups below read from whatever it has set up.
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        // Origin and width are kept, and only the height changes. For example, a 24 px status bar
        // plus DP2PX(44) = 132 px at 3x density gives 156 px.
        float height = statusBarHeight + DisplayUtils.DP2PX(44);

        mNavibarView.setFrame(new Rect(x, y, width, height));
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // The container is handed to the catalog view before removal, so the catalog still holds
        // it while it is out of the layout.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // The dim view is looked up only on tablets, so on phones setDimView is never called here.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
