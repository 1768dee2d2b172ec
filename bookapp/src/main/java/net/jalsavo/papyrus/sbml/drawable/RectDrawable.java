package net.jalsavo.papyrus.sbml.drawable;

/**
 * A filled rectangle. radius is null or holds the corner radii top-left, top-right,
 * bottom-right, bottom-left.
 */
public class RectDrawable extends Drawable {

    public int color;
    public float[] radius;

    protected RectDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        radius = null;
        mFactory.recycle(this);
    }
}
