/*
 * Thin subclass of PapyrusSbmlPopupView; each of its four constructors passes its arguments
 * unchanged to the superclass constructor with the same signature.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusSbmlPopupView;
import net.jalsavo.papyrus.sbml.Rect;

public class SbmlPopupView extends PapyrusSbmlPopupView {

	public SbmlPopupView(final Context context) {
		super(context);
	}

	public SbmlPopupView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * The constructor the inflater calls for an XML declaration.
	 */
	public SbmlPopupView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SbmlPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
