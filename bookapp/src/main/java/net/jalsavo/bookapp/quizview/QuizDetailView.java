/*
 * Quiz detail view that, after the base onInflateView, binds the navigation bar and the SBML
 * scroll view. It then makes the bar tall enough for the status bar plus a fixed bar height. The
 * four constructors pass their arguments unchanged to the base view.
 */
package net.jalsavo.bookapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.QuizDetailBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class QuizDetailView extends QuizDetailBaseView {

    public QuizDetailView(Context context) {
        super(context);
    }

    public QuizDetailView(Context context, Rect frame) {
        super(context, frame);
    }

    public QuizDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // The layout must contain navibarView, since getFrame() is called on it with no null
        // check.
        mNavibarView = (SubViewNavibarView)findViewById(R.id.navibarView);
        mSbmlView = (PapyrusSbmlScrollView)findViewById(R.id.sbmlView);

        // 네비게이션바 높이에 상태바 높이를 더한다
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // x, y and width are kept and only the height is replaced. With a status bar of 24 and
        // DP2PX(44.0f) returning 132, the new height is 156.
        float x = mNavibarView.getFrame().x;
        float y = mNavibarView.getFrame().y;
        float width = mNavibarView.getBounds().width;
        float height = statusBarHeight + DisplayUtils.DP2PX(44.0f);
        mNavibarView.setFrame(new Rect(x,y,width,height));
    }
}
