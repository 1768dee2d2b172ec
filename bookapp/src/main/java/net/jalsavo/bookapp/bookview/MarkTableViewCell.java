/*
 * Thin subclass of PapyrusMarkTableViewCell; each constructor just forwards its arguments
 * unchanged.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarkTableViewCell;

public class MarkTableViewCell extends PapyrusMarkTableViewCell {

	public MarkTableViewCell(final Context context) {
		super(context);
	}

	/**
	 * Called by the layout inflater when this cell is declared in XML.
	 */
	public MarkTableViewCell(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkTableViewCell(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
