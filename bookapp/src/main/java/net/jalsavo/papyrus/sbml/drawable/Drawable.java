package net.jalsavo.papyrus.sbml.drawable;

/**
 * One drawing step of a page, made by a DrawableFactory and handed back to it with recycle once
 * drawn. x, y, width and height are in page coordinates.
 */
public abstract class Drawable {

    public float x = 0;
    public float y = 0;
    public float width = 0;
    public float height = 0;

    protected final DrawableFactory mFactory;

    protected Drawable(DrawableFactory factory) {
        mFactory = factory;
    }

    public void setRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the drawable to its factory's pool. It must not be used afterwards.
     */
    public abstract void recycle();
}
