/*
 * Thin subclass of PapyrusThumbnailsView whose constructors forward unchanged; StoryViewController
 * casts the view found by R.id.thumbnailsView to this type.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.sbml.Rect;

public class ThumbnailsView extends PapyrusThumbnailsView {

	public ThumbnailsView(final Context context) {
		super(context);
	}

	public ThumbnailsView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * This is the constructor used when the view is inflated from XML.
	 */
	public ThumbnailsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
