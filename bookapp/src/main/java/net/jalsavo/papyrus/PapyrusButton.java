/*
 * Drives a BKButton child from Papyrus object properties, keeping labels, colors and images for
 * each button state and pushing each one into numbered state slots on that child. setObject reads
 * the properties once. It sets text, colors, padding and flags at once and starts image loads
 * whose callbacks later call the image setters. Each image setter releases the old image before
 * retaining the new one, and release frees all nine at teardown. The activity-indicator pair
 * disables the button while waiting and restores the enabled state held in mLastEnabled.
 * getSizeWithHelper works out a preferred size from the same properties without needing an
 * instance.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusButton extends PapyrusInputControl {

	
	/* ====================================================================================================
	 * MARK: - class methods
	 * ==================================================================================================== */

	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
		// The size is picked by fallback: an explicit content-size wins, then the image, then the
		// default image, then the measured label. At every step a zero-by-zero result means
		// nothing was found.
		Size size = helper.resolveSizeForProperty("content-size");
		
		if (size.equals(new Size(0, 0))) {
			String imageName = helper.valueForProperty("image");
			if (imageName.length() > 0)
				size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
			
			// Reached only when image is absent or reports zero size, so default-image is the
			// second choice.
			if (size.equals(new Size(0, 0))) {
				imageName = helper.valueForProperty("default-image");
				if (imageName.length() > 0)
					size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
			}
		}
		
		// Neither image property gave a size, so the label is measured with the same font, break
		// mode and line-count defaults that setObject and initSubviews apply. This keeps the
		// computed size in line with what is drawn.
		if (size.equals(new Size(0, 0))) {
			String label = helper.valueForProperty("label");
			PapyrusFont font = helper.resolveFontForProperty("label-font", "1");
			float lineSpacing = helper.resolveLengthForProperty("line-spacing");
			BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);
			int numberOfLines = helper.intValueForProperty("number-of-lines", 1);
			size = PapyrusObjectView.getSizeForLabel(label, font, lineSpacing, lineBreakMode, numberOfLines, helper);
		}
		
		Side padding = helper.resolveSideForProperty("content-padding");
		// Padding is added to whichever size won, an explicit content-size included. Example: a
		// label measured at 80 by 20 with padding 4 on every side gives 88 by 28.
		if (!padding.equals(new Side(0, 0, 0, 0))) {
			size.width += padding.left + padding.right;
			size.height += padding.top + padding.bottom;
		}

		return size;
	}
	
	
	/* ====================================================================================================
	 * MARK: - object life cycle
	 * ==================================================================================================== */
	
	public PapyrusButton(Context context, Rect frame) {
		super(context, frame);
	}
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// These opaque black defaults, with gray for disabled, are the fallbacks passed to
		// colorForProperty in setObject when a color property is absent.
		mLabelColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
		mHighlightedLabelColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
		mSelectedLabelColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
		mDisabledLabelColor = Color.argb(0xFF, 0xB3, 0xB3, 0xB3);
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		// mButton fills this view's bounds and resizes with it, and all drawing that depends on
		// state is delegated to it.
		mButton = new BKButton(getContext(), getBounds());
		mButton.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mButton.setTitleAlignment(BKView.BKTextAlignment.Center);
		mButton.setLineBreakMode(BKView.BKLineBreakMode.WordWrapping);
		mButton.setNumberOfLines(1);
		mButton.setScaleMode(BKView.BKContentMode.FILL);
		mButton.setBackgroundScaleMode(BKView.BKContentMode.FILL);
		mButton.setActualMode(false);

		// The action names buttonPressed by string, so that method's name is what ties taps to
		// invokeAction.
		mButton.addTargetWithAction(this, "buttonPressed");
		
		addView(mButton);		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// When the first pass measures zero by zero, measuring runs once more with the same specs.
		if (getMeasuredWidth() == 0 && getMeasuredHeight() == 0)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	/* ====================================================================================================
	 * MARK: - accessors
	 * ==================================================================================================== */

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);
		
		// Null is the fallback, so an absent label property passes null into the matching title
		// slots.
		setLabel(valueForProperty("label", null));
		setSelectedLabel(valueForProperty("selected-label", null));
		setDisabledLabel(valueForProperty("disable-label", null));
		setWaitingLabel(valueForProperty("waiting-label", null));
		
		// For lazy-loading objects the image is left null here, which sends it through the
		// image-url or asynchronous path further down.
		setImage(object.isLazyLoading() ? null : imageForProperty("image", isImageDownloadable()));
		// These color-based images share slots with the highlight, selected and disable background
		// images loaded below, so a loaded image replaces the color version once its callback sets
		// it.
		setHighlightedBackgroundImage(imageWithColorForProperty("highlight-background-color"));
		setSelectedBackgroundImage(imageWithColorForProperty("selected-background-color"));
		setDisabledBackgroundImage(imageWithColorForProperty("disable-background-color"));
		setMaskImage(resizableImageForProperty("mask-image"));
		
		setLabelFont(helper.resolveFontForProperty("label-font", "1"));
		setLabelAlignment(textAlignmentForProperty("label-align", mButton.getTitleAlignment()));
		
		setLineBreakMode(lineBreakModeForProperty("line-break-mode", mButton.getLineBreakMode()));
		setNumberOfLines(intValueForProperty("number-of-lines", mButton.getNumberOfLines()));
		setLabelColor(colorForProperty("label-color", mLabelColor));
		setHighlightedLabelColor(colorForProperty("highlight-label-color", mHighlightedLabelColor));
		setSelectedLabelColor(colorForProperty("selected-label-color", mSelectedLabelColor));
		setDisabledLabelColor(colorForProperty("disable-label-color", mDisabledLabelColor));
		
		setContentPadding(helper.resolveSideForProperty("content-padding"));
		setScaleMode(contentModeForProperty("scale-mode", mButton.getScaleMode()));
		// enabled is applied before selected because setSelected can override it through
		// enable-when-selected or disable-when-selected.
		setEnabled(boolValueForProperty("enabled", true));
		setSelected(boolValueForProperty("selected", false));
		setLabelHidden(boolValueForProperty("label-hidden", false));
		
		// The image is resolved in this order: cached image-url, downloaded image-url, otherwise
		// the image property loaded asynchronously.
		if (getImage() == null) {
			Uri url = URLForProperty("image-url");
			if (url != null) {
				String imageName = getImageCacheNameForURL(url);
				// A cache hit is applied at once; a miss starts a download whose result arrives
				// through didLoadImage.
				PapyrusImage image = getResourceLoader().cachedImageNamed(imageName);
				if (image == null) {
					loadImageAtURL(url, null, new RunBlock() {
						public void run(Object param) {
							PapyrusImage image = (PapyrusImage)param;
							didLoadImage(image);
						}
					});
				} else {
					setImage(image);
				}
			} else {
				loadImageForProperty("image", new RunBlock() {
					public void run(Object param) {
						PapyrusImage image = (PapyrusImage)param;
						didLoadImage(image);
					}
				});
			}

			// If nothing has set an image by this point, the default image is shown; a later
			// didLoadImage still replaces it.
			if (getImage() == null)
				setImage(getDefaultImage());
		}
		
		// Each of these seven loads fills one state image through its setter when its callback
		// fires. Slot overlaps between setters mean the last arrival decides what shared slots
		// draw.
		loadImageForProperty("highlight-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setHighlightedImage(image);
			}
		});
		loadImageForProperty("selected-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setSelectedImage(image);
			}
		});
		loadImageForProperty("disable-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setDisabledImage(image);
			}
		});
		loadImageForProperty("content-background-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setContentBackgroundImage(image);
			}
		});
		loadImageForProperty("highlight-background-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setHighlightedBackgroundImage(image);
			}
		});
		loadImageForProperty("selected-background-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setSelectedBackgroundImage(image);
			}
		});
		loadImageForProperty("disable-background-image", new RunBlock() {
			public void run(Object param) {
				PapyrusImage image = (PapyrusImage)param;
				setDisabledBackgroundImage(image);
			}
		});
		
		// Baseline for stopActivityIndicator, taken after both enabled and selected have been
		// applied.
		mLastEnabled = isEnabled();
	}

	public void setLabel(String label) {
		mLabel = label;
		
		// The plain label fills slots 0 and 1; setSelectedLabel uses 4 and 5, and setDisabledLabel
		// uses 2 and 6.
		mButton.setTitle(mLabel, 0);
		mButton.setTitle(mLabel, 1);
	}

	public String getLabel() {
		return mLabel;
	}

	public void setSelectedLabel(String selectedLabel) {
		mSelectedLabel = selectedLabel;
		
		mButton.setTitle(mSelectedLabel, 4);
		mButton.setTitle(mSelectedLabel, 5);
	}

	public String getSelectedLabel() {
		return mSelectedLabel;
	}
	
	public void setDisabledLabel(String disabledLabel) {
		mDisabledLabel = disabledLabel;
		
		mButton.setTitle(mDisabledLabel, 2);
		mButton.setTitle(mDisabledLabel, 6);
	}

	public String getDisabledLabel() {
		return mDisabledLabel;
	}

	/**
	 * Only stored here; startActivityIndicator shows it as the title.
	 */
	public void setWaitingLabel(String waitingLabel) {
		mWaitingLabel = waitingLabel;
	}

	public String getWaitingLabel() {
		return mWaitingLabel;
	}
	
	public void setImage(PapyrusImage image) {
		// Every image setter follows release-then-retain on its own field, and release() frees
		// whatever each field holds at teardown.
		releaseImage(mImage);

		mImage = retainImage(image);
		
		Drawable drawable = mImage != null ? mImage.getDrawable() : null;
		
		// Shares slots 0 and 2 with setContentBackgroundImage, and slot 2 with the disabled
		// setters, so the last call among them decides what those slots draw.
		mButton.setBackgroundDrawable(drawable, 0);
		mButton.setBackgroundDrawable(drawable, 2);
	}

	public PapyrusImage getImage() {
		return mImage;
	}
	
	public void setHighlightedImage(PapyrusImage highlightedImage) {
		releaseImage(mHighlightedImage);
		
		mHighlightedImage = retainImage(highlightedImage);
		
		Drawable drawable = mHighlightedImage != null ? mHighlightedImage.getDrawable() : null;
		
		// Writes the same slots 1 and 5 as setHighlightedBackgroundImage, so whichever runs last
		// wins.
		mButton.setBackgroundDrawable(drawable, 1);
		mButton.setBackgroundDrawable(drawable, 5);
	}

	public PapyrusImage getHighlightedImage() {
		return mHighlightedImage;
	}
	
	public void setSelectedImage(PapyrusImage image) {
		releaseImage(mSelectedImage);
		
		mSelectedImage = retainImage(image);

		Drawable drawable = mSelectedImage != null ? mSelectedImage.getDrawable() : null;
		
		// Slot 6 is also written by the disabled image setters, so call order decides it.
		mButton.setBackgroundDrawable(drawable, 4);
		mButton.setBackgroundDrawable(drawable, 6);
	}

	public PapyrusImage getSelectedImage() {
		return mSelectedImage;
	}
	
	public void setDisabledImage(PapyrusImage image) {
		releaseImage(mDisabledImage);

		mDisabledImage = retainImage(image);
		
		Drawable drawable = mDisabledImage != null ? mDisabledImage.getDrawable() : null;
		
		// Slot 2 overlaps setImage and setContentBackgroundImage, and slot 6 overlaps the selected
		// setters.
		mButton.setBackgroundDrawable(drawable, 2);
		mButton.setBackgroundDrawable(drawable, 6);
	}

	public PapyrusImage getDisabledImage() {
		return mDisabledImage;
	}
	
	public void setMaskImage(PapyrusImage maskImage) {
		releaseImage(mMaskImage);
		mMaskImage = retainImage(maskImage);
		
		// The mask view is created on the first non-null mask and then kept; a later null only
		// clears its drawable. Being added to mButton, it sits above the button's own content.
		if (mMaskView == null && maskImage != null) {
			mMaskView = new ImageView(getContext());
			BKView.setAutoresizingMask(mMaskView, BKViewAutoresizingFlexibleSize);
			mMaskView.setBackgroundColor(0x00000000);
			mButton.addView(mMaskView);
		}
		
		if (mMaskView != null) {
			Drawable drawable = mMaskImage != null ? mMaskImage.getDrawable() : null;
			mMaskView.setImageDrawable(drawable);
		}
	}

	public PapyrusImage getMaskImage() {
		return mMaskImage;
	}
	
	public void setContentBackgroundImage(PapyrusImage backgroundImage) {
		releaseImage(mBackgroundImage);
		
		mBackgroundImage = retainImage(backgroundImage);
		
		Drawable drawable = mBackgroundImage != null ? mBackgroundImage.getDrawable() : null;
		
		mButton.setBackgroundDrawable(drawable, 0);
		mButton.setBackgroundDrawable(drawable, 2);
	}

	public PapyrusImage getContentBackgroundImage() {
		return mBackgroundImage;
	}
	
	public void setHighlightedBackgroundImage(PapyrusImage highlightedBackgroundImage) {
		releaseImage(mHighlightedBackgroundImage);
		
		mHighlightedBackgroundImage = retainImage(highlightedBackgroundImage);

		Drawable drawable = mHighlightedBackgroundImage != null ? mHighlightedBackgroundImage.getDrawable() : null;
		
		mButton.setBackgroundDrawable(drawable, 1);
		mButton.setBackgroundDrawable(drawable, 5);
	}

	public PapyrusImage getHighlightBackgroundImage() {
		return mHighlightedBackgroundImage;
	}
	
	public void setSelectedBackgroundImage(PapyrusImage selectedBackgroundImage) {
		releaseImage(mSelectedBackgroundImage);
		
		mSelectedBackgroundImage = retainImage(selectedBackgroundImage);

		Drawable drawable = mSelectedBackgroundImage != null ? mSelectedBackgroundImage.getDrawable() : null;
		
		mButton.setBackgroundDrawable(drawable, 4);
		mButton.setBackgroundDrawable(drawable, 6);
	}

	public PapyrusImage getSelectedBackgroundImage() {
		return mSelectedBackgroundImage;
	}
	
	public void setDisabledBackgroundImage(PapyrusImage disabledBackgroundImage) {
		releaseImage(mDisabledBackgroundImage);
		
		mDisabledBackgroundImage = retainImage(disabledBackgroundImage);

		Drawable drawable = mDisabledBackgroundImage != null ? mDisabledBackgroundImage.getDrawable() : null;
		
		mButton.setBackgroundDrawable(drawable, 2);
		mButton.setBackgroundDrawable(drawable, 6);
	}

	public PapyrusImage getDisabledBackgroundImage() {
		return mDisabledBackgroundImage;
	}
	
	public void setLabelFont(PapyrusFont labelFont) {
		mButton.setTitleFont(labelFont);
	}
	
	public PapyrusFont getLabelFont() {
		return mButton.getTitleFont();
	}
	
	public void setLabelAlignment(BKView.BKTextAlignment labelAlignment) {
		mButton.setTitleAlignment(labelAlignment);
	}

	public BKView.BKTextAlignment getLabelAlignment() {
		return mButton.getTitleAlignment();
	}

	public void setNumberOfLines(int numberOfLines) {
		mButton.setNumberOfLines(numberOfLines);
	}

	public int getNumberOfLines() {
		return mButton.getNumberOfLines();
	}
	
	public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode) {
		mButton.setLineBreakMode(lineBreakMode);
	}

	public BKView.BKLineBreakMode getLineBreakMode() {
		return mButton.getLineBreakMode();
	}
	
	public void setLabelColor(int labelColor) {
		mLabelColor = labelColor;
		
		// The normal color goes only to slot 0, while slot 1 takes the highlighted color.
		mButton.setTitleColor(mLabelColor, 0);
	}

	public int getLabelColor() {
		return mLabelColor;
	}
	
	public void setHighlightedLabelColor(int highlightedLabelColor) {
		mHighlightedLabelColor = highlightedLabelColor;
		
		mButton.setTitleColor(mHighlightedLabelColor, 1);
		mButton.setTitleColor(mHighlightedLabelColor, 5);
	}

	public int getHighlightedLabelColor() {
		return mHighlightedLabelColor;
	}

	public void setSelectedLabelColor(int selectedLabelColor) {
		mSelectedLabelColor = selectedLabelColor;
		
		// The selected color reaches only slot 4, and the disabled color below only slot 2.
		mButton.setTitleColor(mSelectedLabelColor, 4);
	}

	public int getSelectedLabelColor() {
		return mSelectedLabelColor;
	}

	public void setDisabledLabelColor(int disabledLabelColor) {
		mDisabledLabelColor = disabledLabelColor;
		
		mButton.setTitleColor(mDisabledLabelColor, 2);
	}

	public int getDisabledLabelColor() {
		return mDisabledLabelColor;
	}
	
	public void setLabelHidden(boolean labelHidden) {
		mLabelHidden = labelHidden;
		
		// Only slots 0 and 4 are cleared or restored, so titles in slots 1, 2, 5 and 6 stay
		// visible. Unhiding takes the text from mLabel and mSelectedLabel.
		if (mLabelHidden) {
			mButton.setTitle(null, 0);
			mButton.setTitle(null, 4);
		} else {
			mButton.setTitle(mLabel, 0);
			mButton.setTitle(mSelectedLabel, 4);
		}
	}

	public boolean isLabelHidden() {
		return mLabelHidden;
	}
	
	public void setContentPadding(Side contentPadding) {
		mButton.setContentEdgeInsets(contentPadding);
	}

	public Side getContentPadding() {
		return mButton.getContentEdgeInsets();
	}
	
	public void setScaleMode(BKView.BKContentMode scaleMode) {
		// Kept in a field because getScaleMode reads it from here rather than from mButton.
		mScaleMode = scaleMode;
		
		mButton.setScaleMode(scaleMode);
		mButton.setBackgroundScaleMode(scaleMode);
	}

	public BKView.BKContentMode getScaleMode() {
		return mScaleMode;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		mButton.setEnabled(enabled);
		
		// While the indicator runs, each enable request is stored in mLastEnabled, so
		// stopActivityIndicator restores the latest request instead of the state from before
		// waiting.
		if (mActivityStarted)
			mLastEnabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		// Enabled state is read back from mButton, so it reflects whatever setEnabled last passed
		// down.
		return mButton.isEnabled();
	}

	public void setHighlighted(boolean highlighted) {
		mButton.setHighlighted(highlighted);
	}
	
	public boolean isHighlighted() {
		return mButton.isHighlighted();
	}
	
	@Override
	public void setSelected(boolean selected) {
		mButton.setSelected(selected);
		
		// Each flag is checked on its own and later checks win. Example: with both
		// enable-when-selected and disable-when-selected set, selecting leaves the button
		// disabled.
		if (boolValueForProperty("enable-when-selected", false))
			setEnabled(selected);
		if (boolValueForProperty("disable-when-selected", false))
			setEnabled(!selected);
		if (boolValueForProperty("shows-when-selected", false))
			setHidden(!selected);
		if (boolValueForProperty("hides-when-selected", false))
			setHidden(selected ? true : false);
	}

	@Override
	public boolean isSelected() {
		return mButton.isSelected();
	}
	
	@Override
	public void setProperties(HashMap<String,Object> properties) {
		super.setProperties(properties);
		
		// Only selected, label and image are handled here, after the superclass has seen every
		// entry. selected becomes true only for the exact string "yes".
		for (String property : properties.keySet()) {
			String value = BKHashMap.getStringForKey(properties, property);

			if (property.equals("selected")) {
				setSelected(value.equals("yes"));
			} else if (property.equals("label")) {
				setLabel(value);
			} else if (property.equals("image")) {
				loadImageForName(value, new RunBlock() {
					public void run(Object param) {
						PapyrusImage image = (PapyrusImage)param;
						setImage(image);
					}
				});
			}
		}
	}
	
	@Override
	public void startActivityIndicator() {
		
		// With no waiting label the title becomes a single space and the superclass indicator
		// starts; with one, the waiting label is shown instead of the indicator.
		setLabel(mWaitingLabel != null ? mWaitingLabel : " ");
		
		if (mWaitingLabel == null)
			super.startActivityIndicator();
		
		// The enabled state is saved before disabling. mActivityStarted is set only after
		// setEnabled(false), so that call does not overwrite mLastEnabled.
		mLastEnabled = isEnabled();
		setEnabled(false);
		mActivityStarted = true;
	}
	
	@Override
	public void stopActivityIndicator() {
		super.stopActivityIndicator();
		// Cleared before the restoring setEnabled call, so that call leaves mLastEnabled
		// unchanged.
		mActivityStarted = false;
		setEnabled(mLastEnabled);
	}
	
	@Override
	public Rect getIndicatorBounds() {
		// The indicator area is the bounds inset by content padding. Example: 200 by 60 with 10 on
		// left and right and 5 on top and bottom gives x 10, y 5, width 180, height 50.
		float x = getContentPadding().left;
		float y = getContentPadding().top;
		float w = getBounds().width - (getContentPadding().left + getContentPadding().right);
		float h = getBounds().height - (getContentPadding().top + getContentPadding().bottom);
		
		return new Rect(x, y, w, h);
	}
	

	/* ====================================================================================================
	 * MARK: - notifications
	 * ==================================================================================================== */

	public void didLoadImage(PapyrusImage image) {
		// Callback target for the image loads in setObject; a late arrival replaces any default
		// image already shown.
		setImage(image);
	}
	
	
	/* ====================================================================================================
	 * MARK: - actions
	 * ==================================================================================================== */

	public void buttonPressed(View sender) {
		// Reached through the target action registered in initSubviews.
		invokeAction();
	}
	

	/* ====================================================================================================
	 * MARK: - MotionEvent delegation
	 * ==================================================================================================== */

	@Override
	public void touchesBegan(MotionEvent touch) {
		// Touches are dropped while mButton is disabled, which includes the whole time the
		// activity indicator runs.
		if (mButton.isEnabled())
			super.touchesBegan(touch);
	}
	
	
	/* ====================================================================================================
	 * MARK: - methods
	 * ==================================================================================================== */

	@Override
	public void release() {
		// Balances the retainImage calls made by the nine image setters.
		super.release();
		
		releaseImage(mImage);
		releaseImage(mHighlightedImage);
		releaseImage(mSelectedImage);
		releaseImage(mDisabledImage);
		releaseImage(mMaskImage);
		releaseImage(mBackgroundImage);
		releaseImage(mHighlightedBackgroundImage);
		releaseImage(mSelectedBackgroundImage);
		releaseImage(mDisabledBackgroundImage);
	}
	
	
	/* ====================================================================================================
	 * MARK: - 멤버 변수
	 * ==================================================================================================== */

	// 버튼 상태마다 다른 제목과 이미지를 가질 수 있다 
	protected BKButton mButton;
	/**
	 * Kept apart from mButton's titles so setLabelHidden can put it back.
	 */
	private String mLabel;
	private String mSelectedLabel;
	private String mDisabledLabel;
	/**
	 * Shown only while the activity indicator runs.
	 */
	private String mWaitingLabel;
	private PapyrusImage mImage;					// 일반 상태 이미지
	private PapyrusImage mHighlightedImage;
	private PapyrusImage mSelectedImage;
	private PapyrusImage mDisabledImage;
	private PapyrusImage mMaskImage;
	private PapyrusImage mBackgroundImage;
	private PapyrusImage mHighlightedBackgroundImage;
	private PapyrusImage mSelectedBackgroundImage;
	private PapyrusImage mDisabledBackgroundImage;
	/**
	 * Color fields hold packed ARGB ints, as built with Color.argb.
	 */
	private int mLabelColor;
	private int mHighlightedLabelColor;
	private int mSelectedLabelColor;
	private int mDisabledLabelColor;
	private boolean mLabelHidden;
	private BKView.BKContentMode mScaleMode;
	protected ImageView mMaskView;
	/**
	 * True between startActivityIndicator and stopActivityIndicator; while set, setEnabled also
	 * updates mLastEnabled.
	 */
	protected boolean mActivityStarted;
	/**
	 * Enabled state that stopActivityIndicator restores.
	 */
	protected boolean mLastEnabled;
}
