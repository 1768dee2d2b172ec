/*
 * Adds no behaviour to the webtoon toolbar; each of its four constructors passes its arguments
 * unchanged to the matching superclass constructor, for creation in code, with a frame, or from
 * XML.
 */
package net.jalsavo.bookapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusWebtoonViewToolbar;
import net.jalsavo.papyrus.sbml.Rect;

public class WebtoonViewToolbar extends PapyrusWebtoonViewToolbar
{
	public WebtoonViewToolbar(Context context) {
		super(context);
	}
	public WebtoonViewToolbar(Context context, Rect frame) {
		super(context, frame);
	}
	public WebtoonViewToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public WebtoonViewToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
