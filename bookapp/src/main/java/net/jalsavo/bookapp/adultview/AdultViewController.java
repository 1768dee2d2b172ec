/*
 * Sets up the adult screen's catalog view after the base controller loads, in the same steps as
 * the about screen. The navigation bar is sized to the status bar height plus 44 dp and given to
 * the catalog view. The detail container is detached from its parent, and on tablets so is the dim
 * view. Their references stay with the catalog view.
 */
package net.jalsavo.bookapp.adultview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.AdultViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class AdultViewController extends AdultViewBaseController {

    public AdultViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        // The status bar inset is added so the bar's content still gets 44 dp below it. For
        // example, 24 px plus 132 px at 3x density gives 156 px.
        float statusBarHeight = BaseKit.getStatusBarHeight();
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44);

        mNavibarView.setFrame(new Rect(x, y, width, height));
        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // The catalog view must receive the container before it is removed, or the reference would
        // be lost along with the view.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());

        // Phone layouts skip the dim view entirely.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
