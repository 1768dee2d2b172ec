/*
 * Runs StoreCatalogView's setup first and then repeats the lookups and the navigation bar resize
 * against its own layout. When the parent's method returns, mDetailContainer and mDimView already
 * hold the parent's values and have been detached. This class replaces the detail container only
 * when its own lookup finds one, and it leaves mDimView as the parent set it.
 */
package net.jalsavo.bookapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.SubViewNavibarView;

public class StoreCategoryView extends StoreCatalogView {

    public StoreCategoryView(Context context) {
        super(context);
    }

    public StoreCategoryView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        // The parent has already resized the bar once. The height below is computed from scratch,
        // so running the resize again produces the same height rather than adding to it.
        super.onInflateView();

        mNavibarView = (SubViewNavibarView) findViewById(R.id.navibarView);
        BKView detailContainer = (BKView) findViewById(R.id.detailContainer);
        // When the lookup returns null, mDetailContainer keeps the parent's container, which
        // StoreCatalogView.onInflateView has already detached.
        if (detailContainer != null) {
            mDetailContainer = detailContainer;
        }
        mSbmlView = (PapyrusSbmlScrollView) findViewById(R.id.sbmlView);

        float statusBarHeight = BaseKit.getStatusBarHeight();

        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float w = mNavibarView.getBounds().width;
        float h = statusBarHeight + DisplayUtils.DP2PX(44);
        // With a 24 px status bar and DP2PX(44) returning 132, the bar becomes 156 px tall at its
        // current x, y and width.
        mNavibarView.setFrame(new Rect(x,y,w,h));

        // The container is detached here only if it is still in the hierarchy; otherwise the parent
        // has already detached it.
        if (detailContainer != null) {
            mDetailContainer.removeFromSuperview();
        }
    }
}
