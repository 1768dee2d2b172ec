/*
 * Extends Rect with a character range that starts at location and runs for length, plus a
 * vertical-text flag.
 */
package net.jalsavo.papyrus.sbml;

public class TextRect extends Rect {

    public long location;
    public long length;
    public boolean isVertical;

    public TextRect(float x, float y, float width, float height,
                    long location, long length, boolean isVertical) {

        super(x, y, width, height);

        this.location = location;
        this.length = length;
        this.isVertical = isVertical;
    }

    /**
     * Another TextRect must match on all seven fields; a plain Rect falls to Rect.equals and is
     * compared on geometry alone.
     */
    @Override
    public boolean equals(java.lang.Object object) {

        boolean equal = true;

        if (object != this) {

            if (object instanceof TextRect) {

                TextRect value = (TextRect)object;

                if ((this.x != value.x) || (this.y != value.y) ||
                        (this.width != value.width) || (this.height != value.height) ||
                        (this.location != value.location) || (this.length != value.length) ||
                        (this.isVertical != value.isVertical)){

                    equal = false;
                }
            }
            else {

                equal = super.equals(object);
            }
        }

        return equal;
    }

    public long getMaxRange() {

        return this.location + this.length;
    }

    /**
     * The range is half-open: location 10 and length 5 cover positions 10 through 14, and a zero
     * length covers none.
     */
    public boolean isInRange(long position) {

        return (this.location <= position) && (this.location + this.length > position);
    }
}
