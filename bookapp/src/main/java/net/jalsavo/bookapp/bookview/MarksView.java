/*
 * Thin subclass of PapyrusMarksView; each of its four constructors hands its arguments to the
 * matching superclass constructor.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.sbml.Rect;

public class MarksView extends PapyrusMarksView {

	public MarksView(final Context context) {
		super(context);
	}

	public MarksView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * Used when the marks view is inflated from a layout file.
	 */
	public MarksView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MarksView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
