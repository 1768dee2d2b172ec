/*
 * Draws the current text selection over one page and the two drag grips at its ends. The selection
 * range comes from the containing book view, and its per-page rectangles come from the book.
 * onDraw paints a translucent box for each rectangle, then lays out and paints a begin grip and an
 * end grip: each is a thin bar plus a round dot. The grip geometry and visibility are stored in
 * fields, so getSelectionGripHitTest answers from whatever the most recent onDraw computed; before
 * the first draw, both grips are unset.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSelectionView extends BKView {

    /**
     * Radius around a grip dot, in dp, within which a touch counts as a hit; it is converted to
     * pixels at each test.
     */
    private static final float HITTEST_TOLERANCE = 20.f;

    public enum PapyrusSelectionGripType {
        NONE,
        BEGIN,
        END
    }

    /**
     * Grip layout from the latest draw: frame is the bar in view coordinates, and dotPoint is the
     * centre of the dot.
     */
    public static class PapyrusSelectionGrip {
        public Rect frame;
        public boolean hidden;
        public boolean vertical;
        public Point dotPoint;
    }

    protected PapyrusPageView mPageView;
    protected Size mGripDotSize;
    protected PapyrusSelectionGrip mBeginGrip, mEndGrip;

    /**
     * Takes the page view's bounds as its own, so selection rectangles from the book can be drawn
     * in page coordinates without translation.
     */
    public PapyrusSelectionView(Context context, PapyrusPageView pageView) {
        super(context, pageView.getBounds());

        mPageView = pageView;

        mBeginGrip = new PapyrusSelectionGrip();
        mEndGrip = new PapyrusSelectionGrip();
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Clears the will-not-draw flag so Android calls onDraw for this view.
        this.setWillNotDraw(false);
        this.initGripDotImage();

        // flexible width and height
        this.setAutoresizingMask(BKViewAutoresizingFlexibleSize);

        this.setBackgroundColor(Color.TRANSPARENT);

        // Touches are not consumed here; grip hits are found through getSelectionGripHitTest
        // instead.
        this.setUserInteractionEnabled(false);
    }

    private void initGripDotImage() {
        // Each grip dot is a 12dp by 12dp square, and drawDripDotAtPoint rounds it into a circle.
        mGripDotSize = new Size(DisplayUtils.DP2PX(12),
                DisplayUtils.DP2PX(12));
    }

    /**
     * Grip visibility is reset on every draw, so a grip stays hittable only while the page still
     * holds that end of the selection.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        PapyrusBookView bookView = mPageView.getContainingBookView();
        if (bookView == null) return;

        Range selectionRange = bookView.getSelectionRange();
        ArrayList<Rect> rects = mPageView.getBook()
                                .queryRectsForRange(selectionRange, mPageView.getIndex());

        // draw selection rects
        if (rects != null) {
            Paint paint = new Paint();
            paint.setARGB(64, 32, 32, 255);

            for (Rect rect : rects) {
                float left = rect.x;
                float top = rect.y;
                float right = rect.x + rect.width;
                float bottom = rect.y + rect.height;

                canvas.drawRect(left, top, right, bottom, paint);
            }
        }

        // draw selection grip
        mBeginGrip.hidden = true;
        mEndGrip.hidden = true;

        if (rects == null) return;
        // While a word is being selected, only the boxes are drawn and both grips stay hidden, so
        // hit tests return NONE.
        if (bookView.getSelectAction() == PapyrusBookView.PapyrusBookViewSelectAction.SELECTING_WORD)
            return;

        // The begin grip belongs to the page holding the selection's first character.
        if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location))
            mBeginGrip.hidden = false;

        // location + length - 1 is the last selected character; for example, location 10 and
        // length 5 give 14.
        if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(),
                                                        selectionRange.location + selectionRange.length - 1))
            mEndGrip.hidden = false;

        Paint paint = new Paint();
        paint.setARGB(255, 66, 107, 243);

        if (mBeginGrip.hidden == false) {
            mBeginGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(),
                                                                    selectionRange.location);
            mBeginGrip.frame = rects.get(0).clone();
            mBeginGrip.dotPoint = new Point(0, 0);

            // For vertical text, the bar keeps the first rectangle's width, is cut to 2dp tall at
            // its top, and puts its dot just to its right, offset 6dp minus 3dp from maxX.
            if (mBeginGrip.vertical) {
                mBeginGrip.frame.height = DisplayUtils.DP2PX(2);
                mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMaxX() + mGripDotSize.width / 2 - DisplayUtils.DP2PX(3),
                                                mBeginGrip.frame.getMidY() + DisplayUtils.DP2PX(1));

            } else {
                // For horizontal text, the bar is a 2dp strip spanning from 1dp left to 1dp right
                // of the first rectangle's left edge; the dot sits centred above it, raised half a
                // dot minus 2dp.
                mBeginGrip.frame.x = mBeginGrip.frame.getMinX() - DisplayUtils.DP2PX(1);
                mBeginGrip.frame.width = DisplayUtils.DP2PX(2);
                mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMidX(),
                                                mBeginGrip.frame.getMinY() - mGripDotSize.height / 2);
                mBeginGrip.dotPoint.y += DisplayUtils.DP2PX(2);
            }

            float left = mBeginGrip.frame.x;
            float top = mBeginGrip.frame.y;
            float right = mBeginGrip.frame.x + mBeginGrip.frame.width;
            float bottom = mBeginGrip.frame.y + mBeginGrip.frame.height;

            canvas.drawRect(left, top, right, bottom, paint);
            drawDripDotAtPoint(canvas, mBeginGrip.dotPoint);
        }

        if (mEndGrip.hidden == false) {
            mEndGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(),
                                                                    selectionRange.location + selectionRange.length - 1);
            mEndGrip.frame = rects.get(rects.size() - 1).clone();
            mEndGrip.dotPoint = new Point(0, 0);

            // For vertical text, the end bar is a 2dp strip across the bottom edge of the last
            // rectangle, with its dot to the left, 6dp minus 2dp from minX.
            if (mEndGrip.vertical) {
                mEndGrip.frame.y = mEndGrip.frame.getMaxY() - DisplayUtils.DP2PX(1);
                mEndGrip.frame.height = DisplayUtils.DP2PX(2);
                mEndGrip.dotPoint = new Point(mEndGrip.frame.getMinX() - mGripDotSize.width / 2 + DisplayUtils.DP2PX(2),
                                                mEndGrip.frame.getMidY() + DisplayUtils.DP2PX(1));

            } else {
                // For horizontal text, the end bar straddles the last rectangle's right edge, and
                // the dot hangs half a dot height below its bottom.
                mEndGrip.frame.x = mEndGrip.frame.getMaxX() - DisplayUtils.DP2PX(1);
                mEndGrip.frame.width = DisplayUtils.DP2PX(2);
                mEndGrip.dotPoint = new Point(mEndGrip.frame.getMidX(),
                                                mEndGrip.frame.getMaxY() + mGripDotSize.height / 2);
            }

            float left = mEndGrip.frame.x;
            float top = mEndGrip.frame.y;
            float right = mEndGrip.frame.x + mEndGrip.frame.width;
            float bottom = mEndGrip.frame.y + mEndGrip.frame.height;

            canvas.drawRect(left, top, right, bottom, paint);
            drawDripDotAtPoint(canvas, mEndGrip.dotPoint);
        }
    }

    /**
     * Centres a dot of mGripDotSize on dotPoint; corner radii of half the width and height turn
     * the square into a circle.
     */
    private void drawDripDotAtPoint(Canvas canvas, Point dotPoint) {
        float x = dotPoint.x - mGripDotSize.width / 2;
        float y = dotPoint.y - mGripDotSize.height / 2;
        float w = mGripDotSize.width;
        float h = mGripDotSize.height;

        Paint paint = new Paint();
        paint.setARGB(255, 51, 107, 242);

        RectF rect = new RectF(x, y, x+w, y+h);
        canvas.drawRoundRect(rect, w / 2, h / 2, paint);
    }

    /**
     * The begin grip is tested first, so if a touch falls within tolerance of both dots, BEGIN
     * wins.
     */
    public PapyrusSelectionGripType getSelectionGripHitTest(Point viewPoint, Point offset) {
        return detectGripHit(mBeginGrip, viewPoint, offset) ? PapyrusSelectionGripType.BEGIN :
                detectGripHit(mEndGrip, viewPoint, offset) ? PapyrusSelectionGripType.END :
                    PapyrusSelectionGripType.NONE;
    }

    /**
     * Returns true when the grip is visible and the point is within the tolerance of its dot; on a
     * hit, it also writes into offset the vector from the touch to the grip's edge.
     */
    private boolean detectGripHit(PapyrusSelectionGrip grip, Point viewPoint, Point offset) {
        if (grip.hidden) return false;
        if (distanceBetweenTwoPoints(viewPoint, grip.dotPoint) > DisplayUtils.DP2PX(HITTEST_TOLERANCE))
            return false;

        if (offset != null) {
            if (grip.vertical) {
                offset.x = grip.dotPoint.x - viewPoint.x;
                offset.y = grip.dotPoint.y - viewPoint.y;

                // The half-frame adjustment moves the offset from the dot centre toward the bar,
                // in opposite directions for the two grips.
                if (grip == mBeginGrip) offset.x -= grip.frame.width / 2;
                else offset.x += grip.frame.width / 2;

            } else {
                // Example for a horizontal begin grip with its dot at (100,50), a touch at (95,48)
                // and a frame 20 high: offset.x is 5 minus 2dp in pixels, and offset.y is 2 + 10 =
                // 12.
                offset.x = grip.dotPoint.x - viewPoint.x - DisplayUtils.DP2PX(2);
                offset.y = grip.dotPoint.y - viewPoint.y;

                if (grip == mBeginGrip) offset.y += grip.frame.height / 2;
                else offset.y -= grip.frame.height / 2;
            }
        }

        return true;
    }

    /**
     * Euclidean distance; for example, (0,0) and (3,4) give 5.
     */
    static public float distanceBetweenTwoPoints(Point p1, Point p2) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return (float)Math.abs(Math.sqrt(dx * dx + dy * dy));
    }
}
