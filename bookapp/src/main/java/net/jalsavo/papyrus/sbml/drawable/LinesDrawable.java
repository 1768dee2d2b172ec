package net.jalsavo.papyrus.sbml.drawable;

/**
 * Line segments as x0, y0, x1, y1 groups in points, stroked with color; width is the stroke
 * width here, not a box width. closed joins the last point to the first.
 */
public class LinesDrawable extends Drawable {

    public float[] points;
    public int color;
    public boolean closed;

    protected LinesDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        points = null;
        mFactory.recycle(this);
    }
}
