/*
 * Draws one bar under the current tab of a ViewPager, giving each adapter page an equal slot, and
 * moves the bar by the pager's scroll offset. setViewPager makes this view the pager's page-change
 * listener. Each callback updates currentPage, positionOffset or scrollState, redraws, then passes
 * the event on to an optional outside listener. setCurrentItem needs a bound pager first. With
 * fades on, which is the default, the bar is drawn only while the pager is not idle.
 */
package kr.co.obrinex.common.view.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Splits its width into one tab per page and draws a line under the current tab, following the
 * pager while it scrolls. With fades on, the line is shown only while the pager moves.
 */
public class TabLinePageIndicator extends View implements PageIndicator {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float positionOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    private boolean fades = true;

    public TabLinePageIndicator(Context context) {
        this(context, null);
    }

    public TabLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#33b5e5"));
    }

    public void setFades(boolean fades) {
        this.fades = fades;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        // Returning on a count of 0 keeps the width from being divided by zero below.
        if (count == 0 || (fades && scrollState == ViewPager.SCROLL_STATE_IDLE)) {
            return;
        }
        // Example: 360 px wide with no padding and 3 pages gives 120 px slots; on page 1 with
        // offset 0.5 the bar spans 180 to 300.
        float tabWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + tabWidth * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + tabWidth, getHeight() - getPaddingBottom(), linePaint);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        // Checked before binding, since onDraw reads the adapter's page count.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        // Replaces any listener set directly on the pager, so outside code should register through
        // setOnPageChangeListener here, which forwards every event.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // Set at once so the bar moves even if the pager sends no scroll callback for this change.
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // position is the left page of the pair on screen and offset the fraction toward the next,
        // so currentPage + positionOffset is the bar's slot in onDraw.
        currentPage = position;
        positionOffset = offset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // While the pager drags or settles, onPageScrolled already tracks the bar; only a
        // selection made while idle sets the page here and clears the offset.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // With fades on, this shows the bar when scrolling starts and hides it again on return to
        // idle.
        scrollState = state;
        invalidate();
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
