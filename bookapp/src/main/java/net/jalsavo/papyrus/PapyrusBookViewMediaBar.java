package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.basekit.BKView;

/**
 * Base for book-view media bars. Playback methods do nothing here, and subclasses supply playback
 * and theming.
 */
public class PapyrusBookViewMediaBar extends BKView {
	public interface Delegate {
		public void mediaBarDidRequestToClose(PapyrusBookViewMediaBar mediaBar);
		public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar);
		public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar);
		public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success);
	}

	private Delegate mDelegate;

	protected PapyrusBook.Orientation mOrientation;
	protected String mTheme;

	public PapyrusBookViewMediaBar(Context context) {
		super(context);
	}

	public PapyrusBookViewMediaBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusBookViewMediaBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Subclasses that override this keep their own delegate, and then this field stays unset.
	 */
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Each setter reapplies the theme with the other value as last set, which may still be null.
	 */
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		applyTheme(mTheme, mOrientation);
	}

	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	public void play() {
		// NOP: The base class does nothing. Override it in your subclass.
	}

	public void pause() {
		// NOP: The base class does nothing. Override it in your subclass.
	}

	public void stop() {
		// NOP: The base class does nothing. Override it in your subclass.
	}

	public boolean isPlaying() {
		// NOP: The base class does nothing. Override it in your subclass.
		return false;
	}

	public boolean isPaused() {
		// NOP: The base class does nothing. Override it in your subclass.
		return false;
	}

	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		// NOP: The base class does nothing. Override it in your subclass.
	}

	protected void closeButtonPressed(View button) {
		// Requires this class's delegate to be set; a null delegate throws here.
		mDelegate.mediaBarDidRequestToClose(this);
	}
}
