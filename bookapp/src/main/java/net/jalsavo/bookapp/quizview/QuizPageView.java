/*
 * Quiz page view that, after the base onInflateView, binds the navigation bar, detail container,
 * SBML scroll view and dim view. It resizes the bar to include the status bar height, then
 * detaches the detail container and dim view from their parents. The inherited fields keep
 * referencing the detached views.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizPageBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizPageView extends QuizPageBaseView {

    public QuizPageView(Context context) {
        super(context);
    }

    public QuizPageView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Unlike the container and dim view below, the navigation bar has no null check, so a
        // layout without it throws at getFrame().
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mDetailContainer = (BKView)findViewById(R.id.detailContainer);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);
        mDimView = (BKView)findViewById(R.id.dimView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // The frame keeps its position and bounds width, and only the height is recomputed. For
        // example, a 24 status bar plus 132 from DP2PX(44.0f) yields 156.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));

        // The null checks let a layout omit the detail container or the dim view without failing
        // here.
        if (mDetailContainer != null) {
            mDetailContainer.removeFromSuperview();
        }
        if (mDimView != null) {
            mDimView.removeFromSuperview();
        }
    }
}
