/*
 * Toolbar for the audio reader that applies the inherited theme and then overrides colors, and
 * turns the bookmark and settings button handlers into no-ops.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PapyrusAudioBookViewToolbar extends PapyrusBookViewToolbar {

	public PapyrusAudioBookViewToolbar(Context context) {
		super(context);
	}

	public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		super.applyTheme(theme, orientation);
		// Color int 0 is fully transparent in Android's ARGB form, so the toolbar background,
		// page-info background and title text all become invisible whatever the theme set.
		this.setBackgroundColor(0);
		mPageInfoView.setBackgroundColor(0);
		mTitleLabel.setTextColor(0);
	}

	public void bookmarkButtonPressed(View sender) {
		/* do nothing */
	}

	public void settingButtonPressed(View sender) {
		/* do nothing */
	}
}
