/*
 * Thin subclass of PapyrusSearchResultTableViewCell; each of its three constructors forwards its
 * arguments to the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSearchResultTableViewCell;

public class SearchResultTableViewCell extends PapyrusSearchResultTableViewCell {

	public SearchResultTableViewCell(final Context context) {
		super(context);
	}

	/**
	 * Used by the layout inflater when the cell is declared in XML.
	 */
	public SearchResultTableViewCell(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchResultTableViewCell(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
