/*
 * Prepares the support screen after the base controller loads it. It finds the catalog view and
 * the navigation bar, and gives the bar the status bar height plus DisplayUtils.DP2PX(44). It
 * passes the bar to the catalog view and detaches the detail container, and on tablets also the
 * dim view, while the catalog view keeps references to them.
 */
package net.jalsavo.bookapp.supportview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;
import net.jalsavo.storebase.SupportViewBaseController;

public class SupportViewController extends SupportViewBaseController {

    public SupportViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // The base loadView must run first so that the lookups below succeed.
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // The bar keeps its x, y and width. For example, a 24 px status bar and a DP2PX(44) of 132
        // make it 156 px tall.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // Storing the container before detaching it lets the catalog view keep it after it leaves
        // the layout.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // Only tablets look up and detach a dim view; elsewhere the catalog view's dim view is
        // left as it was.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
