/*
 * Slides a FrameLayout in and out from its left edge by animating translationX, showing an
 * optional cover view while it is open. The opened flag holds the state: openLayer and closeLayer
 * return at once when already in the requested state, and each cancels a running animation before
 * starting its own, so quick toggles never leave the panel half-way. The layer starts GONE, and
 * dispatchDraw paints the shadow after the children.
 */
package kr.co.obrinex.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides in from the left edge over the content. While it is open the close view
 * (a cover over the content) is shown; closing hides both. A shadow is drawn along its right edge.
 */
public class SlidingLayer extends FrameLayout {

    private static final int DURATION = 250;

    private boolean opened = false;
    private View closeView;
    private Drawable shadowDrawable;
    private int shadowWidth = 0;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setVisibility(View.GONE);
    }

    public void setShadowWidth(int shadowWidth) {
        this.shadowWidth = shadowWidth;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setCloseView(View closeView) {
        this.closeView = closeView;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        if (opened) {
            return;
        }
        opened = true;
        setVisibility(View.VISIBLE);
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
        }
        animate().cancel();
        // With no measured width, as on a first open before layout, there is nowhere to slide
        // from, so the panel simply appears at 0.
        if (smoothAnim && getWidth() > 0) {
            // Starts fully off-screen, e.g. a 300 px panel at -300, then moves to 0 over 250 ms;
            // setListener(null) clears any listener left on the view's shared animator.
            setTranslationX(-getWidth());
            animate().translationX(0).setDuration(DURATION).setListener(null);
        } else {
            setTranslationX(0);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        if (!opened) {
            return;
        }
        opened = false;
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
        animate().cancel();
        if (smoothAnim && getWidth() > 0) {
            // The end action rechecks opened, so a panel reopened after this close began is not
            // hidden when the slide finishes.
            animate().translationX(-getWidth()).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!opened) {
                        setVisibility(View.GONE);
                    }
                }
            });
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowDrawable != null && shadowWidth > 0) {
            // Covers the rightmost shadowWidth pixels, e.g. x 280 to 300 for a 300 px layer with a
            // 20 px shadow, drawn after the children so it sits above them.
            shadowDrawable.setBounds(getWidth() - shadowWidth, 0, getWidth(), getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
