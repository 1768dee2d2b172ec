/*
 * Runs after base loading to locate the catalog and navigation-bar views and save them in
 * inherited fields. It then gives the bar a new height and passes it to the catalog view. A detail
 * container, and on tablets a dim view, is also passed in and then removed from the layout.
 */
package net.jalsavo.bookapp.privacyview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.PrivacyViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class PrivacyViewController extends PrivacyViewBaseController {

    public PrivacyViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle extras) {
        // Called first, so the two field assignments below are the values left in place when this
        // method returns.
        super.loadView(extras);

        StoreCatalogBaseView catalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        SubViewNavibarView navibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        mCatalogView = catalogView;
        mNavibarView = navibarView;

        float navibarY = BaseKit.getStatusBarHeight();
        // Only the height changes, to the status-bar height plus DP2PX(44). For example, 72 + 132
        // gives 204.
        navibarView.setFrame(new Rect(navibarView.getFrame().x,
                navibarView.getFrame().y,
                navibarView.getBounds().width,
                navibarY + DisplayUtils.DP2PX(44.0F)));

        catalogView.setNavibarView(navibarView);
        catalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // Removal follows registration, so the catalog view keeps the container through
        // getDetailContainer() once it is out of the layout.
        BKView.removeFromSuperview(catalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            catalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(catalogView.getDimView());
        }
    }
}
