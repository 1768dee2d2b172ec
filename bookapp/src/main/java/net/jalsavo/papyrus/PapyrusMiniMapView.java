/*
 * Shows a map inside a book page as a small embedded view. A single tap expands it to fill the
 * host view, and the close button or the back key shrinks it again. setObject reads the map
 * settings from the object's properties, the setters keep them in fields, and they reach the map
 * view only in layoutSubviews. Expanding moves the map view out of this view into the host view,
 * animates it to the host bounds and freezes the book view. Restoring animates it back to its
 * saved frame, moves it back here and unfreezes the book. mMapMaximized and mIsZooming track this
 * cycle, so a tap that arrives while the map is still shrinking back does not start a new
 * expansion.
 */
package net.jalsavo.papyrus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKMapView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressLint("ViewConstructor")
public class PapyrusMiniMapView extends PapyrusObjectView {

    protected BKMapView mMapView;
    protected BKView mHighlightView;
    protected BKButton mCloseButton;

    /**
     * Map frame in host-view coordinates, saved when the map is moved out to the host view; it is
     * the target the shrink animation returns to.
     */
    protected Rect mNormalMapFrame;
    /**
     * Set at the start of the expand animation and cleared at the start of the shrink animation.
     * It decides whether a tap expands the map or goes to the superclass, and whether the back key
     * is handled here.
     */
    protected boolean mMapMaximized;
    /**
     * Set when either animation starts and cleared in that animation's completion handler.
     */
    protected boolean mIsZooming;

    protected TapGestureRecognizer mTapRecognizer;

    /**
     * Map settings held here until the next layout pass copies them into mMapView.
     */
    private BKMapView.BKGeoLocation mLocation;
    private BKMapView.BKPlaceMark mPlaceMark;
    private int mZoomLevel;

    public PapyrusMiniMapView(Context context, Rect frame) {
        super(context, frame);
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();
        initTapRecognizer();
    }

    @Override
    protected void initSubviews() {
        super.initSubviews();

        // 1. map view (flexible width and height)
        mMapView = new BKMapView(getContext(), getBounds());
        mMapView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        mMapView.setBackgroundColor(Color.TRANSPARENT);
        // Touch handling stays off while the map is embedded; maximizeMap turns it on and
        // restoreMap turns it off again.
        mMapView.setUserInteractionEnabled(false);
        addView(mMapView);
        // 2. highlight view (flexible width and height)
        mHighlightView = new BKView(getContext(), getBounds());
        mHighlightView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        // Half-transparent black overlay (alpha 0x80) that starts hidden and is shown only between
        // touchesBegan and touchesEnded or touchesCancelled.
        mHighlightView.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        mHighlightView.setHidden(true);
        addView(mHighlightView);
        // 3. close button
        mCloseButton = new BKButton(getContext());
        mCloseButton.setAutoresizingMask(BKViewAutoresizingNone);
        mCloseButton.setHidden(true);
        Drawable closeImage = ImageUtils.getResourceImageNamed("minimap_btn_close");
        mCloseButton.setImageDrawable(closeImage, 0);
        mCloseButton.addTargetWithAction(this, "closeButtonPressed");
        // Added to the map view rather than to this view, so it moves with the map into the host
        // view and sits over the full-size map.
        mMapView.addView(mCloseButton);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        // close button
        ImageUtils.getImageSize(mCloseButton.getImageDrawable(0));
        float x = DisplayUtils.DP2PX(10);
        float y = DisplayUtils.DP2PX(10);
        float w = DisplayUtils.DP2PX(34);
        float h = DisplayUtils.DP2PX(30);
        if (!mCloseButton.getBounds().equals(new Size(w, h))) {
            mCloseButton.setFrame(new Rect(x, y, w, h));
        }

        // Copies the stored settings into the map view on every layout pass. The setters only
        // store a value and call requestLayout, so a change takes effect on the next layout.
        mMapView.setLocation(mLocation);
        mMapView.setZoomLevel(mZoomLevel);
        mMapView.setPlaceMark(mPlaceMark);
    }

    private void initTapRecognizer() {
        mTapRecognizer = new TapGestureRecognizer();
        mTapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        // The delegate is this view, and its gestureRecognizerShouldReceiveTouch lets only tap
        // recognizers receive touches.
        mTapRecognizer.setDelegate(this);
        mTapRecognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(mTapRecognizer);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Missing coordinates fall back to the fixed defaults passed here, and a missing
        // zoom-level falls back to 17.
        BKMapView.BKGeoLocation location = new BKMapView.BKGeoLocation();
        location.latitude = doubleValueForProperty("latitude", 37.566535);
        location.longitude = doubleValueForProperty("longitude", 126.977969);

        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = valueForProperty("title");
        placeMark.subtitle = valueForProperty("subtitle");
        // The place mark shares this same location object with the one passed to setLocation.
        placeMark.location = location;

        setLocation(location);
        setZoomLevel(intValueForProperty("zoom-level", 17));
        setPlaceMark(placeMark);
    }

    public void setLocation(BKMapView.BKGeoLocation location) {
        mLocation = location;
        requestLayout();
    }

    public BKMapView.BKGeoLocation getLocation() {
        return mLocation;
    }

    public void setZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public void setPlaceMark(BKMapView.BKPlaceMark placeMark) {
        mPlaceMark = placeMark;
        requestLayout();
    }

    public BKMapView.BKPlaceMark getPlaceMark() {
        return mPlaceMark;
    }

    private void attachMapToHostView() {
        ViewGroup hostView = getHostView();
        // Acts only while the map is still inside this view, so a second call made while it sits
        // in the host view does nothing.
        if (BKView.isDescendantOfView(mMapView, this)) {
            // The frame is converted into host coordinates before the view moves, so the map stays
            // at the same spot on screen. The converted frame is saved for restoreMap to animate
            // back to.
            mMapView.setFrame(convertRect(mMapView.getFrame(), hostView));
            mNormalMapFrame = mMapView.getFrame();
            hostView.addView(mMapView);
        }
    }

    private void putMapBackInPlace() {
        ViewGroup hostView = getHostView();
        if (BKView.isDescendantOfView(mMapView, hostView)) {
            // Converts the frame from host coordinates back to this view's coordinates, so the map
            // lands where it was embedded.
            mMapView.setFrame(BKView.convertRect(mMapView.getFrame(), hostView, this));
            addView(mMapView);
            // Re-adding the map places it above the highlight overlay; bringing the overlay
            // forward restores the order set up in initSubviews.
            bringChildToFront(mHighlightView);
        }
    }

    private void maximizeMap() {
        ViewGroup hostView = getHostView();
        // Acts only after attachMapToHostView has moved the map into the host view.
        if (BKView.isDescendantOfView(mMapView, hostView)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                // Grows the map to the host view's bounds on a black backdrop; the place mark and
                // close button appear only once the animation completes.
                mMapView.setFrame(BKView.getBounds(hostView));
                mMapView.setBackgroundColor(Color.BLACK);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    mMapView.showPlaceMark();
                    mCloseButton.setHidden(false);
                    mIsZooming = false;
                }
            });

            // The state flips as the animation starts, so taps made during it go to the maximized
            // branch of didTapWithGestureRecognizer.
            mMapView.setUserInteractionEnabled(true);
            mMapMaximized = true;
            mIsZooming = true;

            if (getDelegate() != null) {
                getDelegate().objectViewWillMaximizeContent(this);
            }
        }
    }

    private void restoreMap() {
        ViewGroup hostView = getHostView();
        if (BKView.isDescendantOfView(mMapView, hostView)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                public void run() {
                    // Shrinks back to the frame saved by attachMapToHostView. The map moves back
                    // into this view only in the completion handler, so the animation runs in host
                    // coordinates.
                    mMapView.setFrame(mNormalMapFrame);
                    mMapView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, new BKAnimator.AnimationHandler() {
                public void onComplete() {
                    mMapView.showPlaceMark();
                    putMapBackInPlace();
                    mIsZooming = false;
                }
            });

            // The place mark and close button are hidden before the animation, and the place mark
            // reappears when it completes.
            mMapView.hidePlaceMark();
            mCloseButton.setHidden(true);
            mMapView.setUserInteractionEnabled(false);
            mMapMaximized = false;
            mIsZooming = true;

            // The delegate learns of the restore when the animation starts, not when it ends.
            if (getDelegate() != null) {
                getDelegate().objectViewDidRestoreContent(this);
            }
        }
    }

    /**
     * Paired with unfreezeBookView. A tap that expands the map freezes the book view, and both the
     * close button and the back key unfreeze it after restoring.
     */
    private void freezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(true, true);
        }
    }

    private void unfreezeBookView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            bookView.setFrozen(false, true);
        }
    }

    /**
     * Target of the close button set up in initSubviews; it takes the same steps as
     * handleBackPressed does for a maximized map.
     */
    public void closeButtonPressed(View sender) {
        restoreMap();
        unfreezeBookView();
    }

    // ========================================================================
    // PapyrusObjectView
    // ========================================================================

    // 1. GestureRecognizer

    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
        // Only tap recognizers receive touches; every other recognizer kind is refused.
        return gestureRecognizer instanceof TapGestureRecognizer;
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
        // While the map is embedded, a tap expands it unless a shrink is still animating. Once the
        // map is maximized, taps go to the superclass.
        if (!mMapMaximized) {
            if (mIsZooming) {
                return;
            }
            // maximize map
            attachMapToHostView();
            maximizeMap();
            freezeBookView();
        }
        else {
            super.didTapWithGestureRecognizer(gestureRecognizer);
        }
    }

    // 2. Touches

    public void touchesBegan(MotionEvent touch) {
        // Darkens the embedded map while a finger is down, as feedback for the tap.
        mHighlightView.setHidden(false);
    }

    public void touchesEnded(MotionEvent touch) {
        mHighlightView.setHidden(true);
    }

    public void touchesCancelled(MotionEvent touch) {
        mHighlightView.setHidden(true);
    }

    /**
     * The back key shrinks a maximized map and is reported as handled; otherwise the superclass
     * decides.
     */
    public boolean handleBackPressed() {
        boolean handled = true;
        if (mMapMaximized) {
            restoreMap();
            unfreezeBookView();
        }
        else {
            handled = super.handleBackPressed();
        }
        return handled;
    }

    // ========================================================================
    // BKView
    // ========================================================================

    public void release() {
        super.release();
    }
}
