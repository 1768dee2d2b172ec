package net.jalsavo.papyrus.sbml.drawable;

/**
 * An image of the book, by name, fitted into the rect by method ("stretch" or "pattern").
 * capMask tells which ends of a split image this piece carries (1 top, 2 bottom).
 */
public class ImageDrawable extends Drawable {

    public String name;
    public String method;
    public int capMask;

    protected ImageDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        name = null;
        mFactory.recycle(this);
    }
}
