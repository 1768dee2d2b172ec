/*
 * Completes the quiz screen controller's view loading once the base loadView has run. It looks up
 * the catalog view and navigation bar, enlarges the bar by the status bar height, and shares the
 * bar with the catalog view. It then gives the catalog view a detail container, and a dim view on
 * tablets only, detaching each from its parent.
 */
package net.jalsavo.bookapp.quizview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.QuizViewBaseController;
import net.jalsavo.storebase.StoreCatalogBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizViewController extends QuizViewBaseController {

    public QuizViewController(MainViewBaseController mainController) {
        super(mainController);
    }

    @Override
    public void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        mCatalogView = (StoreCatalogBaseView)findViewById(R.id.catalogView);
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // The bar keeps its x, y and bounds width, and the new height ignores the layout's own.
        // For example, a status bar of 24 and DP2PX(44.0f) returning 132 give 156.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // This runs after setFrame, so the catalog view receives the already resized bar.
        mCatalogView.setNavibarView(mNavibarView);

        // The container is set first, so getDetailContainer on the next line returns this lookup's
        // result.
        mCatalogView.setDetailContainer((BKView)findViewById(R.id.detailContainer));
        // 미리 올라가 있는 뷰는 제거
        BKView.removeFromSuperview(mCatalogView.getDetailContainer());
        // Non-tablet devices skip the dim view entirely, so no dim view is assigned to the catalog
        // view here.
        if (BaseKit.isTablet()) {
            mCatalogView.setDimView((BKView) findViewById(R.id.dimView));
            // 기존 뷰는 우선 제거
            BKView.removeFromSuperview(mCatalogView.getDimView());
        }
    }
}
