/*
 * A mutable 2D point of floats whose value-based equality and hash agree on exact coordinates,
 * with a field-by-field shallow copy through clone.
 */
package net.jalsavo.papyrus.sbml;

public class Point implements Cloneable {

    public float x, y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Point clone() {
        Point copy = null;
        try {
            // Point implements Cloneable, so super.clone does not throw here; the catch only
            // satisfies the checked exception.
            copy = (Point)super.clone();
        } catch ( CloneNotSupportedException e ) {

        }
        return copy;
    }

    @Override
    public boolean equals(java.lang.Object o) {
        boolean result = true;
        if ( o != this ) {
            if ( o instanceof Point ) {
                Point pt = (Point)o;
                // Exact float comparison with no tolerance, so 0.1f + 0.2f may not equal 0.3f.
                result = ( this.x == pt.x && this.y == pt.y ? true : false );
            } else {
                // Object.equals compares identity and o is not this here, so any non-Point, null
                // included, gives false.
                result = super.equals(o);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mapping both zeros to 0 keeps hashCode consistent with equals, since -0.0f == 0.0f yet
        // their bit patterns differ.
        int hx = ( x == 0.0f ? 0 : Float.floatToIntBits(x) );
        int hy = ( y == 0.0f ? 0 : Float.floatToIntBits(y) );
        return 31 * hx + hy;
    }

    @Override
    public String toString() {
        // Uses six decimals and the default locale, for example { 1.500000, 2.000000 }.
        return String.format("{ %f, %f }", x, y);
    }

}
