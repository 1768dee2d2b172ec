/*
 * Sets up the settings screen after the base controller loads it. It finds the catalog view and
 * the navigation bar, and sets the bar's height to the status bar height plus
 * DisplayUtils.DP2PX(44). It then gives the bar to the catalog view and detaches the catalog
 * view's detail container, and on tablets its dim view as well.
 */
package net.jalsavo.bookapp.settingsview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SettingsViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class SettingsViewController extends SettingsViewBaseController {

    public SettingsViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        // The base loadView runs first, so the lookups below can find the loaded views.
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView) findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // Only the height changes, while x, y and width are kept. For example, a 24 px status bar
        // and a DP2PX(44) result of 132 give a bar 156 px tall.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        mCatalogView.setNavibarView(mNavibarView);

        mCatalogView.setDetailContainer((BKView) findViewById(R.id.detailContainer));
        // The container is stored on the catalog view before it is detached, so the catalog view
        // still holds it after it leaves the layout.
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // Only tablets set a dim view here; on other devices getDimView keeps whatever the catalog
        // view already had.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
