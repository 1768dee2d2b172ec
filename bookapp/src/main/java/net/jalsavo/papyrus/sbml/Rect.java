/*
 * Holds an axis-aligned rectangle as a float origin and size in public mutable fields, and derives
 * edges, centre, containment, overlap and combined rectangles from them. Each transforming method
 * returns a new Rect and leaves the receiver unchanged, and far edges are always computed as
 * origin plus extent.
 */
package net.jalsavo.papyrus.sbml;

public class Rect implements Cloneable {

    public float x = 0;
    public float y = 0;
    public float width = 0;
    public float height = 0;

    public Rect(float x, float y, float width, float height) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(float x, float y, Size size) {

        this.x = x;
        this.y = y;
        this.width = size.width;
        this.height = size.height;
    }

    public Rect(Point point, Size size) {

        this.x = point.x;
        this.y = point.y;
        this.width = size.width;
        this.height = size.height;
    }

    public Rect(Rect rect) {

        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    public Rect(Size size) {

        this.x = 0;
        this.y = 0;
        this.width = size.width;
        this.height = size.height;
    }

    /**
     * Rounds the origin and the far edge up separately and keeps their difference as the size:
     * x=0.2, width=1.5 gives x=1 and width ceil(1.7)-1 = 1, not ceil(1.5) = 2.
     */
    public Rect ceil() {

        float x = (float)Math.ceil(this.x);
        float y = (float)Math.ceil(this.y);
        float width = (float)Math.ceil(this.x + this.width) - x;
        float height = (float)Math.ceil(this.y + this.height) - y;

        return new Rect(x, y, width, height);
    }

    /**
     * Rect implements Cloneable, so Object.clone does not throw here and copies every field of the
     * runtime class, including the range fields of a TextRect.
     */
    @Override
    public Rect clone() {

        Rect rect = null;

        try{
            rect = (Rect)super.clone();
        }catch(CloneNotSupportedException e )
        {
        }

        return rect;
    }

    /**
     * Strict comparisons leave a point lying exactly on any edge outside, and a zero or negative
     * size contains no point.
     */
    public boolean contains(Point point) {

        return (this.x < point.x) && (this.x + this.width > point.x) &&
                (this.y < point.y) && (this.y + this.height > point.y);
    }

    /**
     * Any Rect, subclasses included, is compared on the four floats alone, so a TextRect can equal
     * a plain Rect of the same geometry; null and other types fall to Object.equals and are
     * unequal.
     */
    @Override
    public boolean equals(java.lang.Object object) {

        boolean equal = true;

        if (object != this) {

            if (object instanceof Rect) {

                Rect value = (Rect)object;

                if ((this.x != value.x) || (this.y != value.y) ||
                        (this.width != value.width) || (this.height != value.height)) {

                    equal = false;
                }
            }
            else {

                equal = super.equals(object);
            }
        }

        return equal;
    }

    public Rect floor() {

        float x = (float)Math.floor(this.x);
        float y = (float)Math.floor(this.y);
        float width = (float)Math.floor(this.x + this.width) - x;
        float height = (float)Math.floor(this.y + this.height) - y;

        return new Rect(x, y, width, height);
    }

    public Point getCenter() {

        float x = this.x + this.width / 2.0f;
        float y = this.y + this.height / 2.0f;

        return new Point(x, y);
    }

    public float getMaxX() {

        return this.x + this.width;
    }

    public float getMaxY() {

        return this.y + this.height;
    }

    public float getMidX() {

        return this.x + this.width / 2.0f;
    }

    public float getMidY() {

        return this.y + this.height / 2.0f;
    }

    public float getMinX() {

        return this.x;
    }

    public float getMinY() {

        return this.y;
    }

    /**
     * Moves each side inward by dx or dy, so the size drops by twice the amount; negative values
     * grow the rectangle, and more than half the size gives a negative width or height.
     */
    public Rect inset(float dx, float dy) {

        float x = this.x + dx;
        float y = this.y + dy;

        float width = this.width - 2.0f * dx;
        float height = this.height - 2.0f * dy;

        return new Rect(x, y, width, height);
    }

    /**
     * Takes the larger origin and the smaller far edge on each axis: [0,10] and [5,20] give x=5,
     * width 5. Disjoint rectangles yield a zero or negative size rather than null.
     */
    public Rect intersection(Rect rect) {

        float x = Math.max(this.x, rect.x);
        float y = Math.max(this.y, rect.y);
        float width = Math.min(this.getMaxX(), rect.getMaxX()) - x;
        float height = Math.min(this.getMaxY(), rect.getMaxY()) - y;

        return new Rect(x, y, width, height);
    }

    /**
     * Rectangles that only share an edge do not count as intersecting.
     */
    public boolean intersects(Rect rect) {

        return (this.x < rect.x + rect.width) && (rect.x < this.x + this.width) &&
                (this.y < rect.y + rect.height) && (rect.y < this.y + this.height);
    }

    public Rect offset(float dx, float dy) {

        float x = this.x + dx;
        float y = this.y + dy;
        float width = this.width;
        float height = this.height;

        return new Rect(x, y, width, height);
    }

    public Point origin() {

        return new Point(this.x, this.y);
    }

    /**
     * Math.round on a float rounds halves up to an int that is widened back: x=0.5, width=1.0
     * gives x=1 and width round(1.5)-1 = 1.
     */
    public Rect round() {

        float x = Math.round(this.x);
        float y = Math.round(this.y);
        float width = Math.round(this.x + this.width) - x;
        float height = Math.round(this.y + this.height) - y;

        return new Rect(x, y, width, height);
    }

    public Size size() {

        return new Size(this.width, this.height);
    }

    @Override
    public String toString() {

        return String.format("{ %f, %f, %f, %f }",
                this.x, this.y, this.width, this.height);
    }

    public Rect union(Rect rect) {

        float x = Math.min(this.x, rect.x);
        float y = Math.min(this.y, rect.y);
        float width = Math.max(this.getMaxX(), rect.getMaxX()) - x;
        float height = Math.max(this.getMaxY(), rect.getMaxY()) - y;

        return new Rect(x, y, width, height);
    }
}
