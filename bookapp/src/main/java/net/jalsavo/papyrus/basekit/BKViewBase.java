package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * The UIView-like geometry that every kit view offers, whatever Android view it extends: frame
 * (in the parent's coordinates), bounds (own size at origin 0,0), center, visibility and transform.
 */
public interface BKViewBase {
	public void setFrame(Rect frame);

	public Rect getFrame();

	public void setBounds(Rect bounds);

	public Rect getBounds();

	public void setOrigin(Point origin);

	public Point getOrigin();

	public void setCenter(Point center);

	public Point getCenter();

	public void sizeToFit();

	public Size getSizeThatFits();

	public void setHidden(boolean hidden);

	public boolean isHidden();

	public void setTransform(AffineTransform transform);

	public AffineTransform getTransform();

	/**
	 * True when the view consumed the back key (closing a popup, going back in a page...).
	 */
	public boolean handleBackPressed();

	/**
	 * Frees what the view holds (players, bitmaps, listeners) before it is thrown away.
	 */
	public void release();
}
