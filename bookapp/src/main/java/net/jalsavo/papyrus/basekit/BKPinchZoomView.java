/*
 * Turns a two-finger gesture on a view into translation, scale and rotation, using static point
 * helpers for distances, angles, dot products and orientation. touchesBegan records the two
 * starting finger points and the view centre and sets mIsZooming. touchesMoved then rebuilds the
 * transform on each event, running the floating, zooming and rotating steps in that order as their
 * flags allow. Other finger counts, or a disabled pinch, go to BKView's handlers. A delegate hears
 * when a pinch begins and ends, and resetZoom returns to the identity transform.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKPinchZoomView extends BKView {

    /**
     * Adds the offset between the two views' screen origins to the point, so a point relative to
     * fromView is given in toView's coordinates; fromView at (100, 50), toView at (40, 20) and
     * point (5, 5) give (65, 35).
     */
    public static Point convertPoint(Point point, View fromView, View toView)
    {
        int[] fromPosition = new int[2];
        int[] toPosition = new int[2];

        fromView.getLocationOnScreen(fromPosition);
        toView.getLocationOnScreen(toPosition);

        Point converted = new Point(   fromPosition[0] - toPosition[0] + point.x,
                                    fromPosition[1] - toPosition[1] + point.y);
        return converted;
    }

    public static Point convertPoint(Point point, View toView)
    {
        int[] toPosition = new int[2];
        toView.getLocationOnScreen(toPosition);

        Point converted = new Point(   toPosition[0] + point.x,
                                    toPosition[1] + point.y);
        return converted;
    }

    public static float getDistanceBetweenTwoPoints(Point point1, Point point2)
    {
        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;

        // d = sqrt(dx * dx + dy * dy)
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * atan2 returns a value in (-pi, pi], and the shift maps it into (0, 2pi], so two points level
     * from left to right give 2pi rather than 0.
     */
    public static float getAngleBetweenTwoPoints(Point point1, Point point2)
    {
        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;

        float angle = (float)Math.atan2(dy, dx);

        // Shift non-positive (or NaN) angles by a full turn
        if (!(angle > 0))
            angle += 3.14159265358979323846 * 2;

        return angle;
    }

    /**
     * Dot product of the vectors from point2 to point1 and from point2 to point3; divided by both
     * lengths it is the cosine of the angle at point2.
     */
    public static float getInnerProductBetweenThreePoints(Point point1, Point point2, Point point3)
    {
        float dxf = (point1.x - point2.x) * (point3.x - point2.x);
        float dyf = (point1.y - point2.y) * (point3.y - point2.y);

        return dxf + dyf;
    }

    /**
     * The sum is twice the triangle's signed area under this sign convention; for (10, 0), (0, 0),
     * (5, 5) it is 50, so true, and collinear points give 0 and false.
     */
    public static boolean isTestClockWiseForThreePoints(Point point1, Point point2, Point point3)
    {
        float dfx1 = point1.y * (point2.x - point3.x);
        float dfx2 = point2.y * (point3.x - point1.x);
        float dfx3 = point3.y * (point1.x - point2.x);

        return (dfx1 + dfx2 + dfx3 > 0.0);
    }

    public static boolean isCompareSignOfTwoValues(float value1, float value2)
    {
        float directionCheck = value1 * value2;
        return (directionCheck >= 0.0);
    }

    // Attributes

    protected boolean mPinchEnabled;
    protected boolean mZoomable;
    protected boolean mFloatable;
    protected boolean mRotatable;
    protected boolean mIsZooming;
    /**
     * Current finger distance over the starting one, clamped to the minimum and maximum only when
     * those are above zero.
     */
    protected float mZoomScale;
    protected float mMaximumZoomScale;
    protected float mMinimumZoomScale;

    protected BKView mBaseView;

    // Private variables

    private boolean mMultipleTouchEnabled;
    private boolean mExclusiveTouch;

    /**
     * Finger positions from the event that began the pinch; every move is measured against these,
     * not against the previous event.
     */
    private Point mInitialPoint1;
    private Point mInitialPoint2;
    private Point mInitialCenter; // Converted to the pivot point relative to the zoom view.
    private float mLastRotation;

    private BKPinchZoomViewDelegate mDelegate;

    public interface BKPinchZoomViewDelegate {
        void zoomViewPinchBegunWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
        void zoomViewPinchEndedWithMotionEvent(BKPinchZoomView zoomView, MotionEvent event);
    }

    // Initialization

    public BKPinchZoomView(Context context) {
        super(context);
    }

    public BKPinchZoomView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPinchZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void initAttributes()
    {
        super.initAttributes();

        mFloatable = true;
        mZoomable = true;
        mRotatable = true;
        mZoomScale = 1.0f;
        mBaseView = (BKView)getRootView();
    }

    // Configuring the Pinch Behavior

    public void setPinchEnabled(boolean enabled)
    {
        mPinchEnabled = enabled;
        if (mPinchEnabled) {
            mMultipleTouchEnabled = true;
            mExclusiveTouch = true;
        }
    }

    public boolean isPinchEnabled()
    {
        return mPinchEnabled;
    }

    // Configuring the delegate

    public void setDelegate(BKPinchZoomViewDelegate delegate)
    {
        mDelegate = delegate;
    }

    // Getting the current status

    public boolean isZooming()
    {
        return mIsZooming;
    }

    public float getZoomScale()
    {
        return mZoomScale;
    }

    /**
     * Clears mIsZooming, which the end handlers leave set, and finishes on identity; after a
     * rotation, a rotation 0.1 radian nearer zero is set first.
     */
    public void resetZoom()
    {
        if (mLastRotation != 0) {
            AffineTransform transform;
            transform = AffineTransform.makeRotation(mLastRotation > 0 ? mLastRotation - 0.1f : mLastRotation + 0.1f);
            setTransform(transform);
            mLastRotation = 0;
        }

        setTransform(AffineTransform.identity());
        mIsZooming = false;
    }

    // Handling Touch Events

    public void touchesBegan(MotionEvent touch)
    {
        // A pinch needs exactly two pointers and pinching enabled; the delegate is then called
        // without a null check, so setDelegate must come first.
        int count = touch.getPointerCount();
        if (mPinchEnabled && count == 2) {
            mInitialPoint1 = new Point(touch.getX(0), touch.getY(0));
            mInitialPoint2 = new Point(touch.getX(1), touch.getY(1));
            // The centre is converted from mBaseView's coordinates into this view's and becomes
            // the pivot that the floating step moves.
            mInitialCenter = convertPoint(getCenter(), mBaseView, this);
            mLastRotation = 0;

            mIsZooming = true;

            mDelegate.zoomViewPinchBegunWithMotionEvent(this, touch);
        }
        else
            super.touchesBegan(touch);
    }

    public void touchesMoved(MotionEvent touch)
    {
        if (mIsZooming) {
            int count = touch.getPointerCount();
            if (count == 2) {
                AffineTransform transform;
                // Each move resets to identity before computing, so the steps below start from the
                // gesture's start and not from the last move's result.
                setTransform(AffineTransform.identity());

                Point point1 = new Point(touch.getX(0), touch.getY(0));
                Point point2 = new Point(touch.getX(1), touch.getY(1));

                if (mFloatable) {
                // Section 0. To calculate next position.

                float initialInnerProduct = getInnerProductBetweenThreePoints(mInitialCenter, mInitialPoint1, mInitialPoint2);
                float distance12 = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                float distance13 = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialCenter);

                // cosTheta is the cosine of the angle at the first finger between the second
                // finger and the centre; sinTheta is its non-negative sine, and the orientation
                // test picks the turn direction. Fingers (0, 0) and (10, 0) with centre (5, 5)
                // give dot 50, distances 10 and about 7.07, and cos and sin about 0.707.
                float cosTheta = initialInnerProduct / (distance12 * distance13);
                float sinTheta = (float)Math.sqrt(1 - cosTheta * cosTheta);
                float rotatedX1, rotatedY1;

                boolean isClockWise = isTestClockWiseForThreePoints(mInitialPoint2, mInitialPoint1, mInitialCenter);

                // The finger-to-finger vector is turned by theta and scaled by distance13 /
                // distance12 to find where the centre now lies from the first finger. In the
                // example with unmoved fingers, (10, 0) turns to (7.07, 7.07) and scales to (5,
                // 5), so the translation is (0, 0).
                if (isClockWise)
                {
                    rotatedX1 = cosTheta * (point2.x - point1.x) - sinTheta * (point2.y - point1.y);
                    rotatedY1 = sinTheta * (point2.x - point1.x) + cosTheta * (point2.y - point1.y);
                }
                else
                {
                    rotatedX1 = cosTheta * (point2.x - point1.x) + sinTheta * (point2.y - point1.y);
                    rotatedY1 = -sinTheta * (point2.x - point1.x) + cosTheta * (point2.y - point1.y);
                }

                float scaledX1, scaledY1;
                scaledX1 = (distance13 / distance12) * rotatedX1;
                scaledY1 = (distance13 / distance12) * rotatedY1;

                float finalX3, finalY3;
                finalX3 = scaledX1 + point1.x;
                finalY3 = scaledY1 + point1.y;

                float translateX, translateY;
                translateX = finalX3 - mInitialCenter.x;
                translateY = finalY3 - mInitialCenter.y;

                transform = AffineTransform.makeTranslation(translateX, translateY);
                setTransform(transform);
                } // End of Section 0. Floatable.

                if (mZoomable) {
                // Section 1. To calculate the scaling factor.

                float initialDistance = getDistanceBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                float distance = getDistanceBetweenTwoPoints(point1, point2);

                // Fingers that began on one spot give 1; otherwise 100 to 150 pixels gives 1.5,
                // which becomes 1.2 if that is the maximum.
                mZoomScale = initialDistance != 0 ? distance / initialDistance : 1.0f;

                // Apply zooming scale limit if necessary
                if (mMinimumZoomScale > 0 && mZoomScale < mMinimumZoomScale)
                    mZoomScale = mMinimumZoomScale;
                if (mMaximumZoomScale > 0 && mZoomScale > mMaximumZoomScale)
                    mZoomScale = mMaximumZoomScale;

                transform = AffineTransform.makeScale(mZoomScale, mZoomScale);
                setTransform(transform);
                } // End of Section 1. Zoomable.

                if (mRotatable) {
                // Section 2. To calculate the rotation angle.

                float angle1 = getAngleBetweenTwoPoints(mInitialPoint1, mInitialPoint2);
                float angle2 = getAngleBetweenTwoPoints(point1, point2);

                // Both angles lie in (0, 2pi], so the rotation falls within (-2pi, 2pi).
                float rotation = angle2 - angle1;

                transform = AffineTransform.makeRotation(rotation);
                setTransform(transform);

                mLastRotation = rotation;
                } // End of Section 2. Rotatable.
            }
            else {
                // Any count other than two reports the pinch as ended, but mIsZooming stays set,
                // so later moves still take this branch.
                mDelegate.zoomViewPinchEndedWithMotionEvent(this, touch);
            }
        }
        else
            super.touchesMoved(touch);
    }

    public void touchesEnded(MotionEvent touch)
    {
        if (mIsZooming)
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, touch);
        else
            super.touchesEnded(touch);
    }

    public void touchesCancelled(MotionEvent touch)
    {
        if (mIsZooming)
            mDelegate.zoomViewPinchEndedWithMotionEvent(this, touch);
        // Unlike touchesEnded, the base handler runs here even while zooming.
        super.touchesCancelled(touch);
    }
}
