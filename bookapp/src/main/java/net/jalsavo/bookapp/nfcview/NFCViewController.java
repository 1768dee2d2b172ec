/*
 * Completes loading after the base controller. It looks up the catalog and navigation-bar views
 * and assigns them to inherited fields, then sets the bar's height. Next it registers the bar, a
 * detail container and, on tablets only, a dim view with the catalog view. Each registered
 * container is then removed from its parent.
 */
package net.jalsavo.bookapp.nfcview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.NFCViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class NFCViewController extends NFCViewBaseController {

    public NFCViewController(MainViewBaseController mainViewController) {
        super(mainViewController);
    }

    @Override
    public void loadView(Bundle extras) {
        super.loadView(extras);

        StoreCatalogBaseView catalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        SubViewNavibarView navibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        mCatalogView = catalogView;
        mNavibarView = navibarView;

        float navibarY = BaseKit.getStatusBarHeight();
        // Only the height changes, to the status-bar height plus DP2PX(44). For example, 72 + 132
        // = 204; x, y and the width are kept.
        navibarView.setFrame(new Rect(navibarView.getFrame().x,
                navibarView.getFrame().y,
                navibarView.getBounds().width,
                navibarY + DisplayUtils.DP2PX(44.0F)));

        catalogView.setNavibarView(navibarView);
        catalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        BKView.removeFromSuperview(catalogView.getDetailContainer());

        if (BaseKit.isTablet()) {
            catalogView.setDimView((BKView) findViewById(R.id.dimView));
            // The dim view is set before removal, so getDimView() returns the detached view. On
            // phones no dim view is assigned here.
            BKView.removeFromSuperview(catalogView.getDimView());
        }
    }
}
