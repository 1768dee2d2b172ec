/*
 * Holds a float width and height, with rounding, transposition and an aspect comparison, each
 * returning a new Size.
 */
package net.jalsavo.papyrus.sbml;

public class Size implements Cloneable {

    public float width = 0;
    public float height = 0;

    public Size() {

    }

    public Size(float width, float height) {

        this.width = width;
        this.height = height;
    }

    public Size ceil() {

        float width = (float)Math.ceil(this.width);
        float height = (float)Math.ceil(this.height);

        return new Size(width, height);
    }

    @Override
    public Size clone() {

        Size size = null;

        try {

            size = (Size)super.clone();
        }
        catch(CloneNotSupportedException e) {
        }

        return size;
    }

    /**
     * Two Sizes compare both dimensions with ==; null and other types fall to Object.equals and
     * are unequal.
     */
    @Override
    public boolean equals(java.lang.Object object) {

        boolean equal = false;

        if (object instanceof Size) {

            Size value = (Size)object;

            equal = (value.width == this.width) && (value.height == this.height);
        }
        else {

            equal = super.equals(object);
        }

        return equal;
    }

    public Size floor() {

        float width = (float)Math.floor(this.width);
        float height = (float)Math.floor(this.height);

        return new Size(width, height);
    }

    /**
     * Compares each width-to-height ratio against 1, so both must be landscape, both portrait or
     * both square: 300x200 (1.5) and 100x50 (2) match. A positive width over zero height gives an
     * infinite ratio, counted as landscape, while 0x0 gives NaN, which matches nothing.
     */
    public boolean hasSameOrientation(Size size) {

        float orientation = this.width / this.height;
        float testOrientation = size.width / size.height;

        return (((orientation > 1) && (testOrientation > 1)) ||
                ((orientation < 1) && (testOrientation < 1)) ||
                ((orientation == 1) && (testOrientation == 1)));
    }

    public Size round() {

        float width = Math.round(this.width);
        float height = Math.round(this.height);

        return new Size(width, height);
    }

    /**
     * Exchanges the dimensions, turning 300x200 into 200x300.
     */
    public Size swap() {

        return new Size(this.height, this.width);
    }
}
