/*
 * Thin subclass of PapyrusContentsTableViewCell; each constructor passes its arguments straight to
 * the superclass.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsTableViewCell;

public class ContentsTableViewCell extends PapyrusContentsTableViewCell {

	public ContentsTableViewCell(final Context context) {
		super(context);
	}

	/**
	 * Used by the layout inflater when this cell is declared in XML.
	 */
	public ContentsTableViewCell(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentsTableViewCell(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
