package net.jalsavo.papyrus.basekit;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Size;

/**
 * A view that scrolls its content, like UIScrollView: BKScrollView and BKWebView. The
 * BKScrollView.Delegate callbacks hand one of these over.
 */
public interface BKScrollViewBase extends BKViewBase {
	public Size getContentSize();

	public Point getContentOffset();

	/**
	 * The vertical scroll position of the view's own content, in pixels (View.getScrollY).
	 */
	public int getScrollY();

	public float getZoomScale();

	public boolean isPagingEnabled();

	public boolean isDecelerating();

	/**
	 * True when the content is scrolled to its top edge.
	 */
	public boolean reachesToTop();

	/**
	 * True when the content is scrolled to its bottom edge.
	 */
	public boolean reachesToBottom();

	/**
	 * True when the content offset stands on a page boundary.
	 */
	public boolean reachesToPage();
}
