/*
 * Keeps a 2-D affine transform as six public, mutable floats, which static factories fill in for
 * the common cases. toMatrix hands the same mapping to Android drawing, and equals and hashCode
 * compare all six fields exactly.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Matrix;

/**
 * A 2-D affine transform, like CGAffineTransform: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
 * Rotation angles are in radians.
 */
public class AffineTransform {
	public float a, b, c, d, tx, ty;

	public AffineTransform(float a, float b, float c, float d, float tx, float ty) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
	}

	public static AffineTransform identity() {
		return new AffineTransform(1, 0, 0, 1, 0, 0);
	}

	public static AffineTransform makeScale(float sx, float sy) {
		return new AffineTransform(sx, 0, 0, sy, 0, 0);
	}

	public static AffineTransform makeRotation(float angle) {
		float cos = (float)Math.cos(angle);
		float sin = (float)Math.sin(angle);
		// With angle π/2, cos is about 0 and sin is 1, so by the formula above the point (1,0)
		// maps to about (0,1).
		return new AffineTransform(cos, sin, -sin, cos, 0, 0);
	}

	public static AffineTransform makeTranslation(float tx, float ty) {
		return new AffineTransform(1, 0, 0, 1, tx, ty);
	}

	public boolean isIdentity() {
		return a == 1 && b == 0 && c == 0 && d == 1 && tx == 0 && ty == 0;
	}

	/**
	 * The same transform as an Android matrix.
	 */
	public Matrix toMatrix() {
		Matrix matrix = new Matrix();
		// Matrix takes its values row by row, so the first row is a, c, tx and the second b, d,
		// ty, matching x' and y'. The last row 0, 0, 1 keeps the mapping affine.
		matrix.setValues(new float[] { a, c, tx, b, d, ty, 0, 0, 1 });
		return matrix;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof AffineTransform)) return false;
		AffineTransform t = (AffineTransform)object;
		return a == t.a && b == t.b && c == t.c && d == t.d && tx == t.tx && ty == t.ty;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new float[] { a, b, c, d, tx, ty });
	}
}
