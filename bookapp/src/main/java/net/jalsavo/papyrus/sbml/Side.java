package net.jalsavo.papyrus.sbml;

/**
 * Four lengths in CSS order: top, right, bottom, left (margins, paddings, insets).
 */
public class Side implements Cloneable {

    public float top = 0;
    public float right = 0;
    public float bottom = 0;
    public float left = 0;

    public Side(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    @Override
    public Side clone() {
        return new Side(top, right, bottom, left);
    }

    @Override
    public boolean equals(java.lang.Object object) {
        boolean equal = true;
        if (object != this) {
            if (object instanceof Side) {
                Side value = (Side)object;
                equal = (value.top == top) && (value.right == right) &&
                        (value.bottom == bottom) && (value.left == left);
            } else {
                equal = super.equals(object);
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        return String.format("{ %f, %f, %f, %f }", top, right, bottom, left);
    }
}
