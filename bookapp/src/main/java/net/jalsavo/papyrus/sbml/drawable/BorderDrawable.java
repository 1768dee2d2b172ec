package net.jalsavo.papyrus.sbml.drawable;

/**
 * The border of a box. Each array holds four entries, for the sides top, right, bottom, left;
 * lineStyle entries are "solid", "dashed", "dotted", "stitch" or "dash-N-M". radius is null or
 * holds the corner radii top-left, top-right, bottom-right, bottom-left.
 */
public class BorderDrawable extends Drawable {

    public float[] lineWidth;
    public int[] lineColor;
    public String[] lineStyle;
    public float[] radius;

    protected BorderDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        lineWidth = null;
        lineColor = null;
        lineStyle = null;
        radius = null;
        mFactory.recycle(this);
    }
}
