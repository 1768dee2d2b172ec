package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusComicSettingsView;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * Adds nothing to PapyrusComicSettingsView. The four constructors forward unchanged, so the view
 * can be declared in layouts or built in code.
 */
public class ComicSettingsView extends PapyrusComicSettingsView {

	public ComicSettingsView(final Context context) {
		super(context);
	}

	public ComicSettingsView(final Context context, final Rect frame) {
		super(context, frame);
	}

	public ComicSettingsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ComicSettingsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
