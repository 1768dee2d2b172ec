package net.jalsavo.papyrus.sbml.drawable;

import net.jalsavo.papyrus.sbml.Font;

/**
 * A run of text in one font and color, drawn with its top at y. direction is one of the inline
 * directions of the canvas (0 bidi, 1 left to right, 2 right to left, 3 top to bottom);
 * decoration is a space-separated list such as "underline" and never null; matrix is null or
 * the nine values of a transform.
 */
public class TextDrawable extends Drawable {

    public String text;
    public Font font;
    public int direction;
    public int color;
    public String decoration;
    public float[] matrix;

    protected TextDrawable(DrawableFactory factory) {
        super(factory);
    }

    @Override
    public void recycle() {
        text = null;
        font = null;
        matrix = null;
        mFactory.recycle(this);
    }
}
