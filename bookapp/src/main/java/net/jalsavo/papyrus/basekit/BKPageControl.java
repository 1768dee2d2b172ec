/*
 * Paints a row of page dots itself in onDraw, one per page, drawing the current page with the
 * active drawable and every other page with the inactive one. Setting the page count or the
 * current page invalidates the view to trigger a redraw. The image, size and spacing setters only
 * store their values, which take effect at the next draw. The row is centred in the view's bounds,
 * and a zero dot size falls back to the active image's size.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKPageControl extends BKView {
    private int mNumberOfPages;
    private int mCurrentPage;
    private Drawable mActivePageDot;
    private Drawable mInactivePageDot;
    private Size mPageDotSize;
    private float mPageDotSpacing;

    public BKPageControl(Context context) {
        super(context);
    }

    public BKPageControl(Context context, Rect frame) {
        super(context, frame);
    }

    public BKPageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKPageControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void initAttributes() {
        super.initAttributes();
        // This lets onDraw, which does all the painting here, be called; the zero dot size set
        // next marks the size as unset.
        setWillNotDraw(false);
        // BKPageControl의 field
        mPageDotSize = new Size(0.0f, 0.0f);
    }

    public void setNumberOfPages(int numberOfPages) {
        // The page count is not checked against mCurrentPage; a current page outside 0 to count-1
        // leaves every dot inactive.
        mNumberOfPages = numberOfPages;
        reloadPageDots();
    }

    public int getNumberOfPages(){
        return mNumberOfPages;
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        updatePageDots();
    }

    public int getCurrentPage(){
        return mCurrentPage;
    }

    public void setActivePageDot(Drawable activePageDot) {
        mActivePageDot = activePageDot;
    }

    public Drawable getActivePageDot(){
        return mActivePageDot;
    }

    public void setInactivePageDot(Drawable inactivePageDot) {
        mInactivePageDot = inactivePageDot;
    }

    public Drawable getInactivePageDot(){
        return mInactivePageDot;
    }

    public void setPageDotSize(Size pageDotSize) {
        mPageDotSize = pageDotSize;
    }

    public Size getPageDotSize(){
        return mPageDotSize;
    }

    public void setPageDotSpacing(float pageDotSpacing) {
        mPageDotSpacing = pageDotSpacing;
    }

    public float getPageDotSpacing() {
        return mPageDotSpacing;
    }

    protected void reloadPageDots() {
        updatePageDots();
    }

    protected void updatePageDots() {
        invalidate();
    }

    //
    // BKView
    //

    @Override protected void onDraw(Canvas canvas) {
        final Size pageDotSize;
        // A zero size means unset, so the active dot's image size is used, or zero when there is
        // no active image.
        if (mPageDotSize.equals(new Size(0.0f, 0.0f))) {
            pageDotSize = getPageDotSize(mActivePageDot);
        }
        else {
            pageDotSize = mPageDotSize;
        }

        Rect pageDotFrame = new Rect(0, 0, pageDotSize.width, pageDotSize.height);
        float pageDotSpacing;
        if (mPageDotSpacing != 0) {
            pageDotSpacing = mPageDotSpacing;
        }
        else {
            pageDotSpacing = 0;
        }

        // The spacing counts only the gaps between dots; Math.max keeps that term at zero for zero
        // pages. For example, 3 pages of width 10 with spacing 5 give 3*10 + 5*2 = 40, and in
        // bounds 100 wide startX is 30.
        float wholeWidth = (pageDotFrame.width * mNumberOfPages) + (pageDotSpacing * Math.max(mNumberOfPages - 1, 0));

        // Dots are centered horizontally and vertically within the bounds
        float startX = (getBounds().width - wholeWidth)/2.0f;
        float y = (getBounds().height - pageDotFrame.height)/2.0f;

        for (int i = 0; i < mNumberOfPages; ++i) {
            Drawable image;
            if (i == mCurrentPage) {
                image = mActivePageDot;
            }
            else {
                image = mInactivePageDot;
            }

            // Rect here takes x, y, width and height; with the numbers above, the dots start at x
            // 30, 45 and 60.
            final Rect rect = new Rect(startX, y, pageDotFrame.width, pageDotFrame.height);
            // A null image leaves its slot empty, but the loop still advances past the slot, so
            // the later dots keep their places.
            if (image != null) {
                ImageUtils.drawInRect(image, canvas, rect, BKView.BKContentMode.FIT, true);
            }

            startX += pageDotFrame.width + pageDotSpacing;
        }
    }

    /**
     * Returns the drawable's size from ImageUtils, or zero for null, which gives zero-sized dots
     * in onDraw.
     */
    private Size getPageDotSize(Drawable pageDot) {
        final Size size;
        if (pageDot != null) {
            size = ImageUtils.getImageSize(pageDot);
        }
        else {
            size = new Size(0.0f, 0.0f);
        }

        return size;
    }
}
