/*
 * Shows a Vimeo video for a page object through a BKVimeoView, with a caption view that sits
 * either below the video or over its bottom edge. getSizeWithHelper grows the content size by the
 * caption and an 8dp gap for outer captions, and layoutSubviews splits the bounds the same way.
 * setObject copies caption text, fonts, alignment, height, placement and colors into the caption
 * view, then loads the video by ID. Lifecycle hooks pause on deactivate and suspend, resume only
 * what was playing, and didChangeTheme recolors the caption from the stored background color.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKVimeoView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusVimeoView extends PapyrusObjectView {
	/**
	 * Example: content-size 320x180 with an outer caption 40 high grows the height to 180 + 8dp in
	 * pixels + 40, while the width stays 320; an inner caption leaves the size unchanged.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect layoutBounds) {
		Size size = objectHelper.resolveSizeForProperty("content-size");

		if (!objectHelper.boolValueForProperty("inner-caption", false)) {
			float captionHeight = objectHelper.resolveLengthForProperty("caption-height");
			// A caption-height of 0 means automatic, so the height is measured from the caption at
			// the content width.
			if (captionHeight == 0)
				captionHeight = PapyrusObjectView.getCaptionHeightInWidth(size.width, objectHelper);

			if (captionHeight > 0) {
				// The 8dp gap separates the video from an outer caption; the layout uses the same
				// gap when it shrinks the video.
				size.height += DisplayUtils.DP2PX(8);
				size.height += captionHeight;
			}
		}

		return size;
	}

	protected BKVimeoView mVideoView;
	protected PapyrusCaptionView mCaptionView;
	/**
	 * Set in didSuspend from the player's playing state, so didResume restarts only a video that
	 * was playing.
	 */
	protected boolean mShouldPlayWhenResume;

	/**
	 * Zero means automatic, in which case layout uses the caption view's measured height.
	 */
	private float mCaptionHeight;
	private boolean mInnerCaption;
	private int mCaptionColor;
	private int mSubcaptionColor;
	private int mCaptionBackgroundColor;
	private boolean mAutoPlay;
	
	public PapyrusVimeoView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		// Defaults before any object is applied: opaque black caption, light gray subcaption, and
		// a fully transparent background whose int value is 0, which setInnerCaption and setObject
		// test for.
		mCaptionColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
		mSubcaptionColor = Color.argb(0xFF, 0xB3, 0xB3, 0xB3);
		mCaptionBackgroundColor = Color.argb(0x00, 0x00, 0x00, 0x00);
	}

	@Override
	protected void initSubviews() {
		super.initSubviews();
		
		mVideoView = new BKVimeoView(getContext(), getBounds());
		// No autoresizing, because layoutSubviews sets both frames itself.
		mVideoView.setAutoresizingMask(BKViewAutoresizingNone);
		mVideoView.setBackgroundColor(Color.BLACK);
		addView(mVideoView);

		// Starts with a zero frame so layoutSubviews can tell it has not been sized yet and size
		// it to fit.
		mCaptionView = new PapyrusCaptionView(getContext(), new Rect(0,0,0,0));
		mCaptionView.setAutoresizingMask(BKViewAutoresizingNone);
		mCaptionView.setBackgroundColor(Color.TRANSPARENT);
		mCaptionView.setTextAlignment(BKView.BKTextAlignment.Left);
		addView(mCaptionView);		
	}
	
	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();

		// An unsized caption with automatic height is laid out at full bounds and shrunk to its
		// content, which gives the height used below.
		if (mCaptionView.getBounds().size().equals(new Size(0,0)) && mCaptionHeight==0) {
			mCaptionView.setFrame(getBounds());
			mCaptionView.sizeToFit();
		}
		
		float captionHeight = mCaptionHeight==0 ? mCaptionView.getHeight() : mCaptionHeight;
		// An inner caption overlays the video and takes no space from it; an empty caption (height
		// 0) counts as absent.
		boolean hasOuterCaption = captionHeight > 0 && !mInnerCaption;
		
		float x,y,w,h;
		
		// layout video view
		x = 0;
		y = 0;
		w = getBounds().width;
		// Example: bounds 320x260 with an outer caption 40 high give a video height of 260 - (8dp
		// + 40); with an inner caption the video keeps all 260.
		h = getBounds().height - (hasOuterCaption ? DisplayUtils.DP2PX(8) + captionHeight : 0);

		if (!mVideoView.getBounds().equals(new Size(w,h))) {
			mVideoView.setFrame(new Rect(x, y, w, h));
		}

		// layout caption view
		x = 0;
		// The caption always sits at the bottom: with a 40-high caption in bounds 260 high, y =
		// 220, whether it overlays the video or sits below it.
		y = getBounds().height - captionHeight;
		w = getBounds().width;
		h = captionHeight;
		
		// The caption frame is reapplied only when its origin or size changes.
		if (!mCaptionView.getOrigin().equals(new Point(x,y)) || !mCaptionView.getBounds().size().equals(new Size(w,h))) {
			mCaptionView.setFrame(new Rect(x, y, w, h));
		}
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);

		setCaption(valueForProperty("caption"));
		setSubcaption(valueForProperty("subcaption"));
		setCaptionFont(objectHelper.resolveFontForProperty("caption-font", "0.8"));
		setSubcaptionFont(objectHelper.resolveFontForProperty("subcaption-font", "0.6"));
		setCaptionAlignment(textAlignmentForProperty("caption-align", mCaptionView.getTextAlignment2()));
		setCaptionHeight(objectHelper.resolveLengthForProperty("caption-height"));
		setInnerCaption(boolValueForProperty("inner-caption", false));
		// Each color falls back to the value currently in its field, which is the initAttributes()
		// default on the first call. An inner caption without a chosen background keeps the
		// translucent white fill, which didChangeTheme derives from this field.
		setCaptionColor(colorForProperty("caption-color", mCaptionColor));
		setSubcaptionColor(colorForProperty("subcaption-color", mSubcaptionColor));
		setCaptionBackgroundColor(colorForProperty("caption-background-color", mInnerCaption && mCaptionBackgroundColor==0 ? Color.argb(0x9C, 0xFF, 0xFF, 0xFF) : mCaptionBackgroundColor));		
			
		// The video loads only when the object has a video-id; begin and end times bound playback.
		String videoID = valueForProperty("video-id", null);
		if (videoID != null) {
			BKMediaTime time = new BKMediaTime();
			time.setBeginTime(timeIntervalForProperty("begin-time"));
			time.setEndTime(timeIntervalForProperty("end-time"));
			
			mVideoView.loadWithVideoID(videoID, time);
		}
	}
	
	/**
	 * Two objects count as the same video only when they match on video-id.
	 */
	public boolean isEqualToObject(PapyrusObject object) {
		return getObject().isEqualToObject(object, "video-id");
	}
	
	public void setVideoID(String videoID, BKMediaTime mediaTime) {
		mVideoView.loadWithVideoID(videoID, mediaTime);
	}
	public String getVideoID() {
		return mVideoView.getVideoID();
	}

	public void setCaption(String caption) {
		mCaptionView.setCaption(caption);
	}
	public String getCaption() {
		return mCaptionView.getCaption();
	}

	public void setSubcaption(String subcaption) {
		mCaptionView.setSubcaption(subcaption);
	}
	public String getSubcaption() {
		return mCaptionView.getSubcaption();
	}

	public void setCaptionAlignment(BKView.BKTextAlignment textAlignment) {
		mCaptionView.setTextAlignment(textAlignment);
	}
	public BKView.BKTextAlignment getCaptionAlignment() {
		return mCaptionView.getTextAlignment2();
	}

	public void setCaptionHeight(float captionHeight) {
		mCaptionHeight = captionHeight;
		// Requests a new layout so the video and caption frames are recomputed for the new height.
		requestLayout();
	}
	public float getCaptionHeight() {
		// A stored height above 0 is returned as is; otherwise the caption's fitted height is
		// reported.
		return mCaptionHeight>0 ? mCaptionHeight : mCaptionView.getHeightThatFits();
	}

	public void setInnerCaption(boolean innerCaption) {
		mInnerCaption = innerCaption;
		
		// Turning on an inner caption with no chosen background gives it a translucent white fill,
		// applied to the view only and not stored in mCaptionBackgroundColor.
		if (mInnerCaption && mCaptionBackgroundColor==0) {
			mCaptionView.setBackgroundColor(Color.argb(0x9C, 0xFF, 0xFF, 0xFF));
		}

		requestLayout();
	}
	public boolean isInnerCaption() {
		return mInnerCaption;
	}

	public void setCaptionFont(PapyrusFont captionFont) {
		mCaptionView.setCaptionFont(captionFont);
	}
	public PapyrusFont getCaptionFont() {
		return mCaptionView.getCaptionFont();
	}

	public void setSubcaptionFont(PapyrusFont subcaptionFont) {
		mCaptionView.setSubcaptionFont(subcaptionFont);
	}
	public PapyrusFont getSubcaptionFont() {
		return mCaptionView.getSubcaptionFont();
	}

	public void setCaptionColor(int captionColor) {
		mCaptionColor = captionColor;
		mCaptionView.setCaptionColor(mCaptionColor);
	}
	public int getCaptionColor() {
		return mCaptionColor;
	}

	public void setSubcaptionColor(int subcaptionColor) {
		mSubcaptionColor = subcaptionColor;
		mCaptionView.setSubcaptionColor(mSubcaptionColor);
	}
	public int getSubcaptionColor() {
		return mSubcaptionColor;
	}

	public void setCaptionBackgroundColor(int captionBackgroundColor) {
		// The stored color is also the base that didChangeTheme passes to
		// PapyrusUtil.getColorForTheme.
		mCaptionBackgroundColor = captionBackgroundColor;
		mCaptionView.setBackgroundColor(mCaptionBackgroundColor);
	}
	public int getCaptionBackgroundColor() {
		return mCaptionBackgroundColor;
	}
	
	public void play() {
		mVideoView.play();
	}
	public void pause() {
		mVideoView.pause();
	}
	public void stop() {
		mVideoView.stop();
	}
	
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}
	public boolean isPaused() {
		return mVideoView.isPaused();
	}

	@Override
	protected void didActivate() {
		super.didActivate();
		
		if (mAutoPlay) {
			mVideoView.play();
		}
	}

	@Override
	protected void didDeactivate() {
		super.didDeactivate();

		// Deactivation pauses rather than stops playback.
		mVideoView.pause();
	}
	
	@Override
	protected void didSuspend() {
		super.didSuspend();
		
		// Records the playing state before pausing, since pausing would make isPlaying false.
		mShouldPlayWhenResume = mVideoView.isPlaying();
		mVideoView.pause();
	}
	
	@Override
	protected void didResume() {
		super.didResume();
		
		if (mShouldPlayWhenResume) {
			mVideoView.play();
		}
	}
	
	@Override
	protected void didChangeTheme(String name) {
		super.didChangeTheme(name);

		// At night an outer caption loses its background and takes the Night theme; an inner
		// caption takes the White theme and keeps its background.
		if (!mInnerCaption && name.equals("Night")) {
			mCaptionView.setBackgroundColor(Color.TRANSPARENT);
			mCaptionView.setTheme("Night");
		}
		else {
			// inner captions keep the white theme at night
			if (mInnerCaption && name.equals("Night")) {
				name = "White";
			}
			// The background is derived from the stored base color for the chosen theme.
			mCaptionView.setBackgroundColor(PapyrusUtil.getColorForTheme(name, mCaptionBackgroundColor));
			mCaptionView.setTheme(name);
		}
	}

	@Override
	public void release() {
		super.release();
	}

}
