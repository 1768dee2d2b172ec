/*
 * Adds an image to the pinch-zoom view it extends: a BKImageView that fills the bounds and resizes
 * with them. Image, scale mode, gravity and image-frame accessors all forward to that image view,
 * and lockLayout and commitLayout pass straight through to it. Hit tests convert the point into
 * the image view's coordinates before asking whether it falls on the image. The base view is kept
 * in the inherited mBaseView field, and release frees this view first and then the image view.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

//
//  BKPinchImageView 클래스.
//
public class BKPinchImageView extends BKPinchZoomView {

    //------------------------------------------------------------------------------
    // ### 비공개(private) 멤버 변수
    //------------------------------------------------------------------------------
    private BKImageView mImageView;

    //------------------------------------------------------------------------------
    // ### 생성자
    //------------------------------------------------------------------------------
    public BKPinchImageView(Context context) {
        super(context);
    }

    public BKPinchImageView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPinchImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BKPinchImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    //------------------------------------------------------------------------------
    // ### 초기화 및 생명주기 처리
    //------------------------------------------------------------------------------
    @Override
    protected void initAttributes() {
        super.initAttributes();
        // Transparent so only the image and whatever lies behind this view are shown.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();
        // The image view starts with this view's current bounds.
        mImageView = new BKImageView(getContext(), getBounds());
        // Flexible size keeps the image view filling this view after later resizes.
        mImageView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        // Default scale mode; setScaleMode can replace it.
        mImageView.setScaleMode(BKView.BKContentMode.CENTER);
        addView(mImageView);
    }

    //------------------------------------------------------------------------------
    // ### 속성 처리
    //------------------------------------------------------------------------------
    public void setImageDrawable(Drawable image) {
        mImageView.setImageDrawable(image);
    }

    public Drawable getImageDrawable() {
        return mImageView.getImageDrawable();
    }

    public void setScaleMode(BKView.BKContentMode scaleMode) {
        mImageView.setScaleMode(scaleMode);
    }

    public BKView.BKContentMode getScaleMode() {
        return mImageView.getScaleMode();
    }

    public void setGravity(BKGeometry.BKGravity gravity) {
        mImageView.setGravity(gravity);
    }

    public BKGeometry.BKGravity getGravity() {
        return mImageView.getGravity();
    }

    public Rect getImageFrame() {
        return mImageView.getImageFrame();
    }

    public void setBaseView(BKView baseView) {
        // Stored in the field inherited from BKPinchZoomView.
        mBaseView = baseView;
    }

    public BKView getBaseView() {
        return mBaseView;
    }

    //------------------------------------------------------------------------------
    // ### 공개(public) 메소드
    //------------------------------------------------------------------------------
    public void lockLayout() {
        // Forwarded unchanged to the image view; commitLayout is forwarded the same way.
        mImageView.lockLayout();
    }

    public void commitLayout() {
        mImageView.commitLayout();
    }

    public boolean isPointInsideImage(Point point) {
        // Converts the point from this view's coordinates into the image view's, because
        // pointInsideImage tests in the image view's own space.
        point = convertPoint(point, mImageView);
        return mImageView.pointInsideImage(point);
    }

    //------------------------------------------------------------------------------
    // ### 자원 관리
    //------------------------------------------------------------------------------
    @Override
    public void release() {
        super.release();
        // The superclass is released first, then the image view it contains.
        mImageView.release();
    }

}
