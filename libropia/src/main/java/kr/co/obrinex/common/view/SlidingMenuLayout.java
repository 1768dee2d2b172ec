package kr.co.obrinex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Holds one horizontal row of layoutCount pages, each as wide as this view, and snaps to a whole
 * page when a swipe ends. The listener hears the page index (from 0) each time the page changes.
 */
public class SlidingMenuLayout extends HorizontalScrollView {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private OnScreenSwitchListener onScreenSwitchListener;
    private int layoutCount = 1;
    private int currentScreen = 0;

    public SlidingMenuLayout(Context context) {
        this(context, null);
    }

    public SlidingMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public void setLayoutCount(int layoutCount) {
        this.layoutCount = Math.max(1, layoutCount);
        currentScreen = 0;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.onScreenSwitchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            snapToScreen();
        }
        return handled;
    }

    /** No free fling: a swipe always ends on a page. */
    @Override
    public void fling(int velocityX) {
    }

    private void snapToScreen() {
        int width = getWidth();
        if (width == 0) {
            return;
        }
        int screen = Math.round(getScrollX() / (float) width);
        screen = Math.max(0, Math.min(layoutCount - 1, screen));
        smoothScrollTo(screen * width, 0);
        if (screen != currentScreen) {
            currentScreen = screen;
            if (onScreenSwitchListener != null) {
                onScreenSwitchListener.onScreenSwitched(screen);
            }
        }
    }
}
