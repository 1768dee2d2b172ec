/*
 * Thin subclass of PapyrusStorySettingsView; each of its four constructors hands its arguments
 * unchanged to the superclass constructor of the same shape.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusStorySettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class StorySettingsView extends PapyrusStorySettingsView {

	public StorySettingsView(final Context context) {
		super(context);
	}

	public StorySettingsView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * This constructor is used when the view is declared in an XML layout.
	 */
	public StorySettingsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public StorySettingsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
