/*
 * Shows a video file or URL for a page object through a BKVideoView player, and turns the player's
 * events into the object's action and script hooks. setObject takes the url property, or else
 * resolves the filename property under Videos through the delegate's resource loader, and loads it
 * with the begin and end times. mVideoLoaded records whether a load happened, so didDeactivate and
 * release unload only a loaded player. Playback, preview and fullscreen calls go straight to the
 * player, which calls back through the Delegate methods on state changes and to fetch the preview,
 * control and fullscreen-control views.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKVideoView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusVideoView extends PapyrusVideoObjectView implements BKVideoView.Delegate {
	/**
	 * Static methods are hidden rather than overridden, so this re-declaration lets callers ask
	 * this class by name and still get the shared video-object size.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect layoutBounds) {
		return PapyrusVideoObjectView.getSizeWithHelper(objectHelper, layoutBounds);
	}
	
	protected BKVideoView mVideoView;
	protected String mFilename;
	/**
	 * True once a URL has been handed to the player; gates unload in didDeactivate and release,
	 * and limits showing the alternate control to the first load in setUrl.
	 */
	protected boolean mVideoLoaded;
	
	public PapyrusVideoView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		
		// An explicit url property wins; the filename lookup below runs only when it is absent.
		Uri url = URLForProperty("url");
		
		if (url == null) {
			// The delegate is not null-checked on this path, so it must be set before setObject
			// whenever the object has no url.
			PapyrusResourceLoader resourceLoader = getDelegate().getResourceLoaderForObjectView(this);
			
			// The filename is resolved inside the Videos folder; if neither property yields a URL,
			// nothing is loaded and mVideoLoaded stays false.
			String filePath = filePathForProperty("filename", "Videos");
			if (filePath != null) {
				url = resourceLoader.getURLForFileAtPath(filePath);
			}
		}
		
		if (url != null) {
			// Begin and end times bound the part of the video that plays.
			BKMediaTime time = new BKMediaTime();
			time.setBeginTime(timeIntervalForProperty("begin-time"));
			time.setEndTime(timeIntervalForProperty("end-time"));
			
			mVideoView.loadWithURL(url, time);
			
			// The alternate control appears only when the object sets shows-alternate-control to
			// true; the default is false.
			if (boolValueForProperty("shows-alternate-control", false)) {
				mVideoView.showAlternateControl();
			}
			mVideoLoaded = true;
		}
	}
	
	/**
	 * Counts as the same video when the objects match on filename or on url, so a match on either
	 * one is enough.
	 */
	public boolean isEqualToObject(PapyrusObject object) {
		return getObject().isEqualToObject(object, "filename") 
				|| getObject().isEqualToObject(object, "url");
	}

	@Override
	protected void didDeactivate() {
		super.didDeactivate();
		
		// Only a loaded player is unloaded; the delegate is still detached, so no further player
		// callbacks reach this view.
		if (mVideoLoaded) {
			mVideoView.unload();
		}
		mVideoView.setDelegate(null);
		// Clearing the flag means a later setUrl counts as a first load and may show the alternate
		// control again.
		mVideoLoaded = false;
	}

	public void setUrl(Uri url, BKMediaTime time) {
		mVideoView.loadWithURL(url, time);
		
		// The alternate control is shown only on the first load, so calling setUrl again does not
		// show it a second time.
		if (!mVideoLoaded && boolValueForProperty("shows-alternate-control", false)) {
			mVideoView.showAlternateControl();
		}
		mVideoLoaded = true;
	}
	public Uri getUrl() {
		return mVideoView.getUrl();
	}
	
	public void setRepeats(boolean repeats) {
		mVideoView.setRepeats(repeats);
	}
	public boolean repeats() {
		return mVideoView.repeats();
	}
	
	public void setControlHidden(boolean controlHidden) {
		mVideoView.setControlHidden(controlHidden);
	}
	public boolean isControlHidden() {
		return mVideoView.isControlHidden();
	}
	
	private PapyrusImage mPreviewImage;
	public void setPreviewImage(PapyrusImage previewImage) {
		// The old image is released before the new one is retained; passing null clears the stored
		// image and the player's preview drawable.
		releaseImage(mPreviewImage);
		mPreviewImage = retainImage(previewImage);
		Drawable drawable = mPreviewImage!=null ? mPreviewImage.getDrawable() : null;
		mVideoView.setPreviewDrawable(drawable);
	}
	public PapyrusImage getPreviewImage() {
		return mPreviewImage;
	}
	
	public void setMinimumPreviewTime(long time) {
		mVideoView.setMinimumPreviewTime(time);
	}
	public long getMinimumPreviewTime() {
		return mVideoView.getMinimumPreviewTime();
	}
	
	public void setMinimumControlTime(long time) {
		mVideoView.setMinimumControlTime(time);
	}
	public long getMinimumControlTime() {
		return mVideoView.getMinimumControlTime();
	}
	
	public void play() {
		// Only play touches the audio session; pause, stop and seek go straight to the player.
		BKAudioSession.enablePlayback();

		mVideoView.play();
	}
	public void pause() {
		mVideoView.pause();
	}
	public void stop() {
		mVideoView.stop();
	}
	public void seekTo(long time) {
		mVideoView.seekTo(time);
	}
	public long getCurrentTime() {
		return mVideoView.getCurrentTime();
	}
	public long getDuration() {
		return mVideoView.getDuration();
	}
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}
	public boolean isPaused() {
		return mVideoView.isPaused();
	}
	public boolean isStopped() {
		return mVideoView.isStopped();
	}
	public void enterFullscreen() {
		mVideoView.enterFullscreen();
	}
	public void exitFullscreen() {
		mVideoView.exitFullscreen();
	}
	public boolean isFullscreenMode() {
		return mVideoView.isFullscreenMode();
	}
		
	@Override
	public String getValue() {
		// Reports the loaded URL as the view's value, falling back to the superclass value while
		// the player has no URL.
		return mVideoView.getUrl()!=null ? mVideoView.getUrl().toString() : super.getValue();
	}

	@Override
	protected void loadVideoView() {
		mVideoView = new BKVideoView(getContext(), getBounds());
		// Flexible size makes the player follow this view's bounds when they change.
		mVideoView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mVideoView.setBackgroundColor(Color.BLACK);
		// Registers this view to receive the player's callbacks below; didDeactivate and release
		// set it back to null.
		mVideoView.setDelegate(this);
		addView(mVideoView);
	}

	@Override
	protected BKView getVideoView() {
		return mVideoView;
	}

	@Override
	protected void lockVideoControl() {
		mVideoView.lockControl();
	}
	@Override
	protected void unlockVideoControl() {
		mVideoView.unlockControl();
	}

	@Override
	public void videoViewDidShowPreview(BKVideoView videoView) {
		// Every player event runs the matching action hook first, then the script hook.
		performActionWhenPreview();
		performScriptWhenPreview();
	}
	@Override
	public void videoViewDidReadyToPlay(BKVideoView videoView) {
		performActionWhenReady();
		performScriptWhenReady();
	}
	@Override
	public void videoViewDidStartPlaying(BKVideoView videoView) {
		performActionWhenPlaying();
		performScriptWhenPlaying();
	}
	@Override
	public void videoViewDidPausePlaying(BKVideoView videoView) {
		performActionWhenPaused();
		performScriptWhenPaused();
	}
	@Override
	public void videoViewDidFinishPlaying(BKVideoView videoView, boolean completed) {
		// A run that reached the end fires the finished hooks; any other end of playback fires the
		// stopped hooks.
		if (completed) {
			performActionWhenFinished();
			performScriptWhenFinished();
		}
		else {
			performActionWhenStopped();
			performScriptWhenStopped();
		}
	}
	/**
	 * Unavailability is ignored: the reason is dropped and no hook runs.
	 */
	@Override
	public void videoViewNotAvailable(BKVideoView videoView, String reason) {
	}
	@Override
	public void videoViewDidBeginFullscreen(BKVideoView videoView) {
		// Fullscreen changes are reported to the delegate only when one is set.
		if (getDelegate() != null) {
			getDelegate().objectViewWillMaximizeContent(this);
		}
	}
	@Override
	public void videoViewDidEndFullscreen(BKVideoView videoView) {
		if (getDelegate() != null) {
			getDelegate().objectViewDidRestoreContent(this);
		}
	}

	@Override
	public BKView getPreviewViewForVideoView(BKVideoView videoView) {
		// The preview, alternate-control and fullscreen-control views come from fields of the
		// superclass, so the player shows whatever it has built.
		return mPreviewView;
	}
	@Override
	public BKView getAlternateControlForVideoView(BKVideoView videoView) {
		return mAlternateControl;
	}
	@Override
	public BKView getFullscreenControlForVideoView(BKVideoView videoView) {
		return mFullscreenControl;
	}

	@Override
	public boolean videoViewIsInLandscape(BKVideoView videoView) {
		return isLandscape();
	}
	
	@Override
	public void release() {
		super.release();
		
		// Teardown order: unload only a loaded player, detach the delegate, release the player,
		// then release the retained preview image.
		if (mVideoLoaded) {
			mVideoView.unload();
		}
		
		mVideoView.setDelegate(null);
		mVideoView.release();
		releaseImage(mPreviewImage);
	}	
}
