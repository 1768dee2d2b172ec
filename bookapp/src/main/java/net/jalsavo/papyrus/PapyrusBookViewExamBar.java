/*
 * Shows a themed bar holding a text label and a stop button. Subviews are created in code when
 * there are no attributes, or found by tag after inflation. Orientation and theme are each stored
 * by their own setter and then reapplied together through applyTheme, so either setter uses the
 * latest value of the other, which may still be null. On phones, a change of orientation also
 * moves the bar vertically.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusBookViewExamBar extends BKView {
	protected BKLabel mTextLabel;
	protected BKButton mStopButton;

	protected PapyrusBook.Orientation mOrientation;
	protected String mTheme;

	public PapyrusBookViewExamBar(Context context) {
		super(context);
	}

	public PapyrusBookViewExamBar(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusBookViewExamBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusBookViewExamBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// A bar built in code creates its own label and button; an inflated bar gets them from
		// onInflateView by the tags "textLabel" and "stopButton".
		if (attrs == null) {
			mTextLabel = new BKLabel(getContext());
			mStopButton = new BKButton(getContext());
		}
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();

		mTextLabel = (BKLabel)findViewWithTag("textLabel", BKLabel.class);
		mStopButton = (BKButton)findViewWithTag("stopButton", BKButton.class);
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		mTextLabel.setFont(BKResources.getLocalizedFont("BookViewExamBar", "TextLabel", mTextLabel.getFont()));
	}

	public void setTextLabel(BKLabel textLabel) {
		mTextLabel = textLabel;
	}

	public BKLabel getTextLabel() {
		return mTextLabel;
	}

	public void setStopButton(BKButton stopButton) {
		mStopButton = stopButton;
	}

	public BKButton getStopButton() {
		return mStopButton;
	}

	/**
	 * The frame moves only on non-tablets: y becomes 54 dp in landscape and 64 dp otherwise,
	 * converted to pixels, while x, width and height are kept.
	 */
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;

		if (!BaseKit.isTablet()) {
			Boolean draw = (mOrientation == PapyrusBook.Orientation.LANDSCAPE) ? true : false;
			float x = getFrame().x;
			float y = DisplayUtils.DP2PX(draw ? 54.0f : 64.0f);
			float w = getBounds().width;
			float h = getBounds().height;

			setFrame(new Rect(x, y, w, h));
		}

		applyTheme(mTheme, mOrientation);
	}

	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	public void setText(String text) {
		mTextLabel.setText(text);
	}

	/**
	 * The orientation argument is not used here; unlike the audio bar's lookups, the stop image
	 * lookup passes no landscape flag.
	 */
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		Drawable themeImage;

		setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
		mTextLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));

		themeImage = themeData.getImageNamed("bookview_titlebar_btn_stop.png", theme, "BookView");
		mStopButton.setImageDrawable(themeImage, 0);
	}
}
