/*
 * Extends the base message view with a rounded, translucent black content panel and a
 * frame-animated icon that replaces the loading indicator. Subviews are created in code when there
 * are no attributes, or found by tag when inflated. initAttributes styles the panel, and
 * initSubviews starts the icon animation and hides the loading indicator when both exist.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.jalsavo.papyrus.basekit.ActivityIndicator;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMessageView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * 메시지 창
 */
public class PapyrusMessageView extends BKMessageView {

    public PapyrusMessageView(Context context) {
        super(context);
    }

    public PapyrusMessageView(Context context, Rect rect) {
        super(context, rect);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMessageView(Context context, AttributeSet attrs, int defStyleId) {
        super(context, attrs, defStyleId);
    }

    /** 뷰 생성 */
    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        if (attrs == null) {
            // Views built in code get an empty panel, label and image view, so initAttributes and
            // initSubviews always have non-null targets.
            mContentView = new BKView(getContext());
            BKLabel messageLabel = new BKLabel(getContext());
            setMessageLabel(messageLabel);
            ImageView imageView = new ImageView(getContext());
            setAnimatingView(imageView);
        }
    }

    /** 동적 생성 뷰 초기화 */
    @Override
    protected void onInflateView() {
        super.onInflateView();
        mContentView = findViewWithTag("contentView", BKView.class);
        setMessageLabel(findViewWithTag("messageLabel", BKLabel.class));
        setAnimatingView(findViewWithTag("animatingView", ImageView.class));
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Alpha 200 of 255 gives black at about 78 percent opacity. The corner radius is 10 dp
        // converted to pixels for the screen density.
        mContentView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        mContentView.setCornerRadius(DisplayUtils.DP2PX(10.0f));
    }

    /** 하위 뷰 초기화  */
    @Override
    protected void initSubviews() {
        super.initSubviews();

        // The indicator is hidden only when an animating icon exists, so the icon takes its place.
        // With no icon, the indicator is left as it is.
        if (mAnimatingView != null) {
            initAnimatingView();
            if(mLoadingView!=null) {
                mLoadingView.setHidden(true);
            }
        }
    }

    private void initAnimatingView() {
        Resources resources = BaseKit.getResources();
        // The drawable is looked up by name at run time. getIdentifier returns 0 when it is not
        // found, and the icon then keeps whatever image it had.
        int resID = resources.getIdentifier("bookview_message_icon", "drawable", BaseKit.getPackageName());
        if (resID > 0) {
            // The cast requires the resource to be an animation-list drawable, and start begins
            // the frame cycle immediately.
            AnimationDrawable frameAnimation = (AnimationDrawable)resources.getDrawable(resID);
            mAnimatingView.setImageDrawable(frameAnimation);
            frameAnimation.start();
        }
    }

    /** 뷰 */
    protected BKView mContentView;

    /** 뷰 */
    public void setContentView(BKView contentView) {
        // Only stores the panel, since the dark background and rounded corners are applied in
        // initAttributes, not here.
        mContentView = contentView;
    }

    /** 뷰 */
    public View getContentView() {
        return mContentView;
    }

    /** 로딩 뷰 */
    protected ActivityIndicator mLoadingView;

    /** 로딩 뷰 */
    public void setLoadingView(ActivityIndicator loadingView) {
        // Only stored. initSubviews hides it when an animating icon is present, so it must be set
        // before then to be affected.
        mLoadingView = loadingView;
    }

    /** 로딩 뷰 */
    public ActivityIndicator getLoadingView() {
        return mLoadingView;
    }

    /** 로딩 아이콘 */
    protected ImageView mAnimatingView;

    /** 로딩 아이콘 */
    public void setAnimatingView(ImageView animatingView) {
        mAnimatingView = animatingView;
    }

    /** 로딩 아이콘 */
    public ImageView getAnimatingView() {
        return mAnimatingView;
    }


    @Override
    public void release() {
        super.release();
    }


}
