/*
 * Thin subclass of PapyrusSelectionMenu; each of its four constructors forwards its arguments
 * unchanged to the matching superclass constructor.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSelectionMenu;
import net.jalsavo.papyrus.sbml.Rect;

public class SelectionMenu extends PapyrusSelectionMenu {

	public SelectionMenu(final Context context) {
		super(context);
	}

	public SelectionMenu(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * Android calls this constructor when the menu is inflated from XML.
	 */
	public SelectionMenu(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectionMenu(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
