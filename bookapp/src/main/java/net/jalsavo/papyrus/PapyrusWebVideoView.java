/*
 * Shows a web-hosted video for a page object through a BKWebVideoView and turns the player's
 * events into the object's action and script hooks. setObject loads only the url property, with
 * its begin and end times, and mVideoLoaded records the load so didDeactivate and release unload
 * only a loaded player. Playback, inline, control and info settings pass straight to the player.
 * The player calls back through the Delegate methods for state changes, for the fullscreen
 * container the delegate provides, and for the preview and control views kept by the superclass.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;

import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebVideoView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusWebVideoView extends PapyrusVideoObjectView implements BKWebVideoView.Delegate {
	public static Size getSizeWithHelper(PapyrusObjectHelper objectHelper, Rect layoutBounds) {
		return PapyrusVideoObjectView.getSizeWithHelper(objectHelper, layoutBounds);
	}
	
	protected BKWebVideoView mVideoView;
	/**
	 * Set when a URL is handed to the player; gates unload and limits the alternate control to the
	 * first load.
	 */
	protected boolean mVideoLoaded;
	
	public PapyrusWebVideoView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		
		// There is no filename lookup here, so an object without a url loads nothing.
		Uri url = URLForProperty("url");
		if (url != null) {
			BKMediaTime time = new BKMediaTime();
			time.setBeginTime(timeIntervalForProperty("begin-time"));
			time.setEndTime(timeIntervalForProperty("end-time"));
			
			mVideoView.loadWithURL(url, time);
			
			// The alternate control appears only when shows-alternate-control is true; the default
			// is false.
			if (boolValueForProperty("shows-alternate-control", false)) {
				mVideoView.showAlternateControl();
			}
			mVideoLoaded = true;
		}
	}
	
	/**
	 * Two objects count as the same video only when they match on url.
	 */
	public boolean isEqualToObject(PapyrusObject object) {
		return getObject().isEqualToObject(object, "url");
	}

	public void setUrl(Uri url, BKMediaTime time) {
		mVideoView.loadWithURL(url, time);
		
		// The alternate control is shown on the first load only, so repeated setUrl calls do not
		// show it again.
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
	
	/**
	 * The player keeps the inline playback setting; this view stores nothing itself.
	 */
	public void setPlaysInline(boolean playsInline) {
		mVideoView.setPlaysInline(playsInline);
	}
	public boolean playsInline() {
		return mVideoView.playsInline();
	}
	
	public void setControlHidden(boolean controlHidden) {
		mVideoView.setControlHidden(controlHidden);
	}
	public boolean isControlHidden() {
		return mVideoView.isControlHidden();
	}
	
	public void setInfoHidden(boolean infoHidden) {
		mVideoView.setInfoHidden(infoHidden);
	}
	public boolean isInfoHidden() {
		return mVideoView.isInfoHidden();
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
	
	public void play() {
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
	
	@Override
	protected void didDeactivate() {
		super.didDeactivate();
		
		// Only a loaded player is unloaded; detaching the delegate stops callbacks, and clearing
		// the flag makes the next setUrl a first load.
		if (mVideoLoaded) {
			mVideoView.unload();
		}
		mVideoView.setDelegate(null);
		mVideoLoaded = false;
	}
	
	@Override
	public String getValue() {
		return mVideoView.getUrl()!=null ? mVideoView.getUrl().toString() : super.getValue();
	}

	@Override
	protected void loadVideoView() {
		mVideoView = new BKWebVideoView(getContext(), getBounds());
		// No autoresizing, so the player's frame stays as set here when this view's bounds change.
		mVideoView.setAutoresizingMask(BKViewAutoresizingNone);
		mVideoView.setBackgroundColor(Color.BLACK);
		// Registers this view for the callbacks below until didDeactivate or release detach it.
		mVideoView.setDelegate(this);
		addView(mVideoView);
	}

	@Override
	protected BKView getVideoView() {
		return mVideoView;
	}

	@Override
	public ViewGroup getFullscreenViewForWebVideoView(BKWebVideoView videoView) {
		// The fullscreen container comes from the delegate; with no delegate the player gets null.
		return (getDelegate()!=null) ? getDelegate().getFullscreenViewForObjectView(this) : null;
	}

	/**
	 * Initialization triggers no hook.
	 */
	@Override
	public void webVideoViewDidInitializeVideo(BKWebVideoView videoView) {
	}
	@Override
	public void webVideoViewDidShowPreview(BKWebVideoView videoView) {
		performActionWhenPreview();
		performScriptWhenPreview();
	}
	@Override
	public void webVideoViewDidReadyToPlay(BKWebVideoView videoView) {
		performActionWhenReady();
		performScriptWhenReady();
	}
	@Override
	public void webVideoViewDidStartPlaying(BKWebVideoView videoView) {
		performActionWhenPlaying();
		performScriptWhenPlaying();
	}
	@Override
	public void webVideoViewDidPausePlaying(BKWebVideoView videoView) {
		performActionWhenPaused();
		performScriptWhenPaused();
	}
	@Override
	public void webVideoViewDidFinishPlaying(BKWebVideoView videoView, boolean completed) {
		// A run that reached the end fires the finished hooks; any other end fires the stopped
		// hooks, action before script in both cases.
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
	public void webVideoViewNotAvailable(BKWebVideoView videoView, String reason) {
	}
	@Override
	public void webVideoViewDidBeginFullscreen(BKWebVideoView videoView) {
		// Fullscreen changes are reported only when a delegate is set.
		if (getDelegate() != null) {
			getDelegate().objectViewWillMaximizeContent(this);
		}
	}
	@Override
	public void webVideoViewDidEndFullscreen(BKWebVideoView videoView) {
		if (getDelegate() != null) {
			getDelegate().objectViewDidRestoreContent(this);
		}
	}

	@Override
	public BKView getPreviewViewForWebVideoView(BKWebVideoView videoView) {
		// These views come from fields of the superclass.
		return mPreviewView;
	}
	@Override
	public BKView getAlternateControlForWebVideoView(BKWebVideoView videoView) {
		return mAlternateControl;
	}
	@Override
	public BKView getFullscreenControlForWebVideoView(BKWebVideoView videoView) {
		return mFullscreenControl;
	}

	@Override
	public boolean webVideoViewIsInLandscape(BKWebVideoView videoView) {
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
