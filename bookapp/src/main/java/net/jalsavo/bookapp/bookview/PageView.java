/*
 * Thin subclass of PapyrusPageView that forwards the context and reuse identifier unchanged.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusPageView;

public class PageView extends PapyrusPageView {

	public PageView(final Context context, final String reuseIdentifier) {
		super(context, reuseIdentifier);
	}
}
