/*
 * A payment view that, after the base view has inflated its content, picks out a web view and a
 * navigation bar by tag and stores them in inherited fields. It then sets the bar's height to the
 * status-bar height plus DP2PX(44). The four constructors only forward to the matching base
 * constructors.
 */
package net.jalsavo.bookapp.paymentview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.storebase.PaymentProcessBaseView;
import net.jalsavo.storebase.SubViewNavibarView;

public class PaymentProcessView extends PaymentProcessBaseView {

    public PaymentProcessView(Context context) {
        super(context);
    }

    public PaymentProcessView(Context context, Rect frame) {
        super(context, frame);
    }

    public PaymentProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentProcessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onInflateView() {
        super.onInflateView();

        // Lookups use tags, not ids. A missing tag leaves the field null, and the next statement
        // then dereferences mNavibarView.
        mWebView = (BKWebView) findViewWithTag("webView");
        mNavibarView = (SubViewNavibarView) findViewWithTag("navibarView");

        float navibarY = BaseKit.getStatusBarHeight();
        // Keeps x, y and the bounds width. For example, a status-bar height of 72 plus DP2PX(44)
        // of 132 sets the height to 204.
        mNavibarView.setFrame(new Rect(mNavibarView.getFrame().x,
                mNavibarView.getFrame().y,
                mNavibarView.getBounds().width,
                navibarY + DisplayUtils.DP2PX(44.0F)));
    }
}
