/*
 * Thin subclass of PapyrusWebtoonSettingsView; each of its four constructors forwards its
 * arguments unchanged to the superclass constructor with the same parameters.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusWebtoonSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

public class WebtoonSettingsView extends PapyrusWebtoonSettingsView {

	public WebtoonSettingsView(final Context context) {
		super(context);
	}

	public WebtoonSettingsView(final Context context, final Rect frame) {
		super(context, frame);
	}

	/**
	 * Called by the layout inflater when the settings view is declared in XML.
	 */
	public WebtoonSettingsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public WebtoonSettingsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
