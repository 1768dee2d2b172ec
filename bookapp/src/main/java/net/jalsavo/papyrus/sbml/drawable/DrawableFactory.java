/*
 * Pools drawables of five kinds so they can be reused instead of reallocated. Each create method
 * takes the oldest pooled instance of its kind, or builds a new one owned by this factory, then
 * overwrites its geometry and style fields; recycle puts an instance back for the next create of
 * that kind. The pools are plain unbounded ArrayLists with no locking.
 */
package net.jalsavo.papyrus.sbml.drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Font;

public class DrawableFactory {

    /**
     * One pool per drawable kind, filled only through the matching recycle method.
     */
    private final ArrayList<RectDrawable>   mRectDrawables = new ArrayList<>();
    private final ArrayList<TextDrawable>   mTextDrawables = new ArrayList<>();
    private final ArrayList<LinesDrawable>  mLinesDrawables = new ArrayList<>();
    private final ArrayList<ImageDrawable>  mImageDrawables = new ArrayList<>();
    private final ArrayList<BorderDrawable> mBorderDrawables = new ArrayList<>();

    /**
     * The arrays are stored by reference rather than copied, so later changes by the caller show
     * through in the drawable.
     */
    public BorderDrawable createBorderDrawable(float x, float y, float width, float height,
                                               float[] lineWidth, int[] lineColor, String[] lineStyle, float[] radius) {

        BorderDrawable drawable;

        if (mBorderDrawables.size() > 0) {

            // remove(0) hands out the oldest recycled instance and shifts the rest of the list
            // down.
            drawable = mBorderDrawables.remove(0);
        } else {

            drawable = new BorderDrawable(this);
        }

        drawable.setRect(x, y, width, height);

        drawable.lineWidth = lineWidth;
        drawable.lineColor = lineColor;
        drawable.lineStyle = lineStyle;
        drawable.radius = radius;

        return drawable;
    }

    public ImageDrawable createImageDrawable(float x, float y, float width, float height,
                                             String name, String method, int capMask) {

        ImageDrawable drawable;

        if (mImageDrawables.size() > 0) {

            drawable = mImageDrawables.remove(0);
        } else {

            drawable = new ImageDrawable(this);
        }

        drawable.setRect(x, y, width, height);

        drawable.name = name;
        drawable.method = method;
        drawable.capMask = capMask;

        return drawable;
    }

    /**
     * Unlike the other create methods, this one calls no setRect; only the points, color, width
     * and closed flag are assigned.
     */
    public LinesDrawable createLinesDrawable(float[] points, int color, float width, boolean closed) {

        LinesDrawable drawable;

        if (mLinesDrawables.size() > 0) {

            drawable = mLinesDrawables.remove(0);
        } else {

            drawable = new LinesDrawable(this);
        }

        drawable.points = points;
        drawable.color = color;
        drawable.width = width;
        drawable.closed = closed;

        return drawable;
    }

    public RectDrawable createRectDrawable(float x, float y, float width, float height, int color, float[] radius) {

        RectDrawable drawable;

        if (mRectDrawables.size() > 0) {

            drawable = mRectDrawables.remove(0);

        } else {

            drawable = new RectDrawable(this);
        }

        drawable.setRect(x, y, width, height);

        drawable.color = color;
        drawable.radius = radius;

        return drawable;
    }

    public TextDrawable createTextDrawable(float x, float y, float width, float height, String text,
                                           Font font, int direction, int color, String decoration, float[] matrix) {

        TextDrawable drawable;

        if (mTextDrawables.size() > 0) {

            drawable = mTextDrawables.remove(0);
        } else {

            drawable = new TextDrawable(this);
        }

        drawable.setRect(x, y, width, height);

        drawable.text = text;
        drawable.font = font;
        drawable.direction = direction;
        drawable.color = color;
        drawable.decoration = decoration;
        drawable.matrix = matrix;

        return drawable;
    }

    /**
     * Adds without checking for duplicates, so a drawable recycled twice would be handed out by
     * two later create calls.
     */
    protected void recycle(BorderDrawable drawable) {

        mBorderDrawables.add(drawable);
    }

    protected void recycle(ImageDrawable drawable) {

        mImageDrawables.add(drawable);
    }

    protected void recycle(LinesDrawable drawable) {

        mLinesDrawables.add(drawable);
    }

    protected void recycle(RectDrawable drawable) {

        mRectDrawables.add(drawable);
    }

    protected void recycle(TextDrawable drawable) {

        mTextDrawables.add(drawable);
    }
}
