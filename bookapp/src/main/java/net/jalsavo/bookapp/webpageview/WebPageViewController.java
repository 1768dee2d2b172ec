/*
 * Sets up the web-page view controller's layout after the base loadView runs. It looks up the
 * catalog view and the navigation bar, then makes the bar taller by the status bar height. It
 * hands the bar, the detail container and, on tablets, the dim view to the catalog view. The
 * detail container and the dim view are detached from their parent once the catalog view holds
 * them.
 */
package net.jalsavo.bookapp.webpageview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;
import net.jalsavo.storebase.WebPageViewBaseController;

public class WebPageViewController extends WebPageViewBaseController {

    public WebPageViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // Extend the navigation bar to cover the status bar
        float statusHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        // The x, y and width are kept from the current frame, and the height becomes the status
        // bar height plus 44 dp. For example, a 24 px status bar with 44 dp equal to 132 px at 3x
        // density gives a height of 156.
        float h = statusHeight + DisplayUtils.DP2PX(44f);
        mNavibarView.setFrame(new Rect(x, y, w, h));

        mCatalogView.setNavibarView(mNavibarView);
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // The view is detached only after setDetailContainer, so the catalog view can still reach
        // it through getDetailContainer.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // The dim view is found and detached only on tablets, so on phones this code never sets
        // the catalog view's dim view.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView)findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }

}
