/*
 * A contents panel that, once inflated, binds its inherited fields to child views found by tag and
 * makes itself the table's delegate and data source. Its constructors only forward to the
 * superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.sbml.Rect;

public class ContentsView extends PapyrusContentsView {

	public ContentsView(final Context context) {
		super(context);
	}

	public ContentsView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * The constructor the layout inflater calls when this view appears in XML.
	 */
	public ContentsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onInflateView() {
		// Superclass step runs first; the tag lookups below then search this view and its
		// descendants.
		super.onInflateView();

		mContentView = findViewWithTag("contentView");
		mTitleBar = findViewWithTag("titleBar");
		mTitleLabel = (BKLabel) findViewWithTag("titleLabel");
		mCloseButton = (BKButton) findViewWithTag("closeButton");

		// findViewWithTag returns null for a tag that is not present, so the next line fails
		// unless a child tagged "contentsTable" exists.
		mContentsTable = (BKTableView) findViewWithTag("contentsTable");
		mContentsTable.setDelegate(this);
		mContentsTable.setDataSource(this);
	}
}
