/*
 * Drives an audio-book reader in which each episode section can carry an "audio" property played
 * through the audio bar. mCurrentIndex holds the episode being played. Location changes and page
 * moves recompute it from the sections' locations and start playback. The media bar's finish, next
 * and previous callbacks step it, wrapping around only when mLoop is set. Three overlays (marks
 * list, add-mark panel, playback rate panel) fade in and out and call back into this controller as
 * delegates. The add-mark path stores a PapyrusAudioMark at the current playback time, and back
 * presses close a showing overlay before deferring to the superclass.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import java.util.Date;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAudioBookViewController extends PapyrusBookViewController implements PapyrusAudioMarksView.Delegate, PapyrusAudioMarkAddView.Delegate, PapyrusAudioRateView.Delegate {

	protected PapyrusAudioMarksView mAudioMarksView;
	protected PapyrusAudioMarkAddView mAudioMarkAddView;
	protected PapyrusAudioRateView mAudioRateView;

	/**
	 * Index of the episode whose audio is playing, or BaseKit.NotFound when none is selected.
	 */
	protected int mCurrentIndex;
	protected long mPlayingTime;
	/**
	 * When true, stepping past the last episode wraps to the first and stepping before the first
	 * wraps to the last; when false those steps yield NotFound.
	 */
	protected boolean mLoop;


	@Override
	protected String getXmlName() {
		// The layout is chosen by device class, tablet or phone.
		return BaseKit.isTablet() ? "audiobookview_controller_tablet" : "audiobookview_controller_phone";
	}

	@Override
	protected String getThemeInBookSettings() {
		return "Audio";
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();

		// 2147483646 marks that no episode is selected yet
		mCurrentIndex = BaseKit.NotFound;
		mPlayingTime = BaseKit.NotFound;
	}

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		String theme = this.getThemeInBookSettings();

		//
		//	AudioMarksView
		//
		mAudioMarksView.setBook(this.getBook());
		mAudioMarksView.setEpisode(this.getEpisode());
		mAudioMarksView.setDelegate(this);
		// Added fully transparent; presentAudioMarksView later fades it in, and dismissal only
		// fades it out again.
		mAudioMarksView.setAlpha(0);
		mAudioMarksView.setTheme(theme);
		BKView.addView(this.getView(), mAudioMarksView);

		// Audio Bar
		mAudioBar.setAlpha(1.0f);
	}

	@Override
	public void rotateToInterfaceOrientation(BKViewController.BKInterfaceOrientation toOrientation) {
		super.rotateToInterfaceOrientation(toOrientation);
		// Keeps the marks list laid out for the book's orientation after a rotation.
		mAudioMarksView.setOrientation(this.getBook().getOrientation());
	}

	@Override
	public void setBook(PapyrusBook book, String episode, long location, boolean ignoreLocation) {
		super.setBook(book, episode, location, ignoreLocation);

		mAudioMarksView.setBook(this.getBook());
		mAudioMarksView.setEpisode(this.getEpisode());
		// Reloads so the list shows marks of the newly set book and episode.
		mAudioMarksView.reloadMarks();
	}

	@Override
	public void setLocation(long location, boolean animated) {
		super.setLocation(location, animated);
		// The episode is recomputed from the new location before playback, and playback is skipped
		// while mLockRotateLocation is set.
		mCurrentIndex = getIndexOfEpisodeForLocation(location);

		if(!mLockRotateLocation) {
			playAudioForCurrentEpisode();
		}
	}

	@Override
	public void setAudioBarVisible(boolean visible, boolean animated) {
		// do nothing
	}

	@Override
	public boolean isAudioBarVisible() {
		return false;
	}

	public void playAudioForCurrentEpisode() {
		// Falls back to episode 0 when none is selected yet, so the first call on a fresh book
		// starts the first episode.
		int indexToPlay = this.getIndexOfCurrentEpisode();
		if(indexToPlay!=BaseKit.NotFound) {
			PapyrusEpisodeSection episodeSection = this.getBook().getEpisodeSectionAtIndex(indexToPlay);
			// The page is derived from the episode's start location, so playing an episode also
			// turns the book to where it begins.
			int pageIndex = this.getBook().getPageIndexForLocation(episodeSection.getLocation());

			this.playAudioForEpisodeAtIndex(indexToPlay);
			setCurrentPage(pageIndex, true);

			mCurrentIndex = indexToPlay;
		}
		else {
			// Reached only when the book has no episode sections: stops any playback and clears
			// the selection.
			if(mAudioBar.isPlaying()) mAudioBar.stop();
			mCurrentIndex = BaseKit.NotFound;
		}
	}

	public void playAudioForNextEpisode() {
		int indexToPlay = this.getIndexOfNextEpisode();
		if(indexToPlay!=BaseKit.NotFound) {
			PapyrusEpisodeSection episodeSection = this.getBook().getEpisodeSectionAtIndex(indexToPlay);
			int pageIndex = this.getBook().getPageIndexForLocation(episodeSection.getLocation());

			this.playAudioForEpisodeAtIndex(indexToPlay);
			setCurrentPage(pageIndex, true);

			mCurrentIndex = indexToPlay;
		}
		else {
			// No next episode (last one reached without looping) routes to the end-of-book
			// handler, which this class overrides as a no-op.
			this.bookViewDidReachEndOfLastPage(this.getBookView());
		}
	}

	public void playAudioForPrevEpisode() {
		int indexToPlay = this.getIndexOfPrevEpisode();
		if(indexToPlay!=BaseKit.NotFound) {
			PapyrusEpisodeSection episodeSection = this.getBook().getEpisodeSectionAtIndex(indexToPlay);
			int pageIndex = this.getBook().getPageIndexForLocation(episodeSection.getLocation());

			this.playAudioForEpisodeAtIndex(indexToPlay);
			setCurrentPage(pageIndex, true);

			mCurrentIndex = indexToPlay;
		}
		else {
			// Mirrors the next-episode case at the first episode, again reaching a no-op handler.
			this.bookViewDidReachBeginOfFirstPage(this.getBookView());
		}
	}

	public void playAudioForEpisodeAtIndex(int index) {
		PapyrusEpisodeSection episodeSection = mBook.getEpisodeSectionAtIndex(index);

		String audio = episodeSection.getImpl().getProperty("audio");
		// An episode without an audio property plays nothing, yet callers still turn the page and
		// update mCurrentIndex.
		if(audio!=null) {
			mAudioBar.playAudioNamed(audio, BKMediaTime.getFullTime(), this.getBook());
		}
	}

	public int getIndexOfCurrentEpisode() {
		int index = BaseKit.NotFound;
		if(mCurrentIndex!=BaseKit.NotFound) {
			index = mCurrentIndex;
		}
		else {
			if(this.getBook().getNumberOfEpisodeSections()>0) {
				index = 0;
			}
		}
		return index;
	}

	public int getIndexOfNextEpisode() {
		int index = BaseKit.NotFound;
		// With 5 episodes the last index is 4: current 4 gives 0 when looping and NotFound
		// otherwise, current 2 gives 3, and NotFound stays NotFound.
		if(mCurrentIndex==this.getIndexOfLastEpisode()) {
			if(mLoop) index = 0;
		}
		else if(mCurrentIndex!=BaseKit.NotFound) {
			index = mCurrentIndex+1;
		}
		return index;
	}

	public int getIndexOfPrevEpisode() {
		int index = BaseKit.NotFound;
		if(mCurrentIndex==0) {
			// With 5 episodes, current 0 gives 4 when looping and NotFound otherwise, and current
			// 3 gives 2.
			if(mLoop) index = this.getIndexOfLastEpisode();
		}
		else if(mCurrentIndex!=BaseKit.NotFound) {
			index = mCurrentIndex-1;
		}
		return index;
	}

	public int getIndexOfLastEpisode() {
		int numberOfEpisode = this.getBook().getNumberOfEpisodeSections();
		// An empty book also returns 0, the same value as a one-episode book.
		return (numberOfEpisode==0) ? 0 : numberOfEpisode-1;
	}

	public int getIndexOfEpisodeForLocation(long location) {
		// Linear scan in section order; the first section containing the location wins, and
		// NotFound is returned when none does.
		for(int i=0; i<this.getBook().getNumberOfEpisodeSections(); ++i) {
			PapyrusEpisodeSection episodeSection = this.getBook().getEpisodeSectionAtIndex(i);
			if(episodeSection.containsLocation(location)) return i;
		}
		return BaseKit.NotFound;
	}

	public void presentAudioMarksView() {

		mAudioMarksView.reloadMarks();
		// Sized to the book view's bounds each time it is shown, so it covers the pages after
		// layout or rotation changes.
		mAudioMarksView.setFrame(BKView.getBounds(mBookView));

		mAudioMarksView.setAlpha(0);
		BKView.addView(this.getView(), mAudioMarksView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				mAudioMarksView.setAlpha(1.0f);
			}
		});

		this.setStatusBarVisible(true, true);
		this.hideAllMenuViewsAnimated(true);
	}

	public void dismissAudioMarksViewAnimated(boolean animated) {

		if(animated) {
			BKAnimator.animateWithDuration(200, new Runnable() {
				@Override
				public void run() {
					mAudioMarksView.setAlpha(0.0f);
				}
			});
		}
		else {
			// The view is only faded out, never removed, which is why handleBackPressed tests its
			// alpha to decide whether it is showing.
			mAudioMarksView.setAlpha(0);
		}

		this.setStatusBarVisible(false, animated);	
		this.suspendOrResumeVisibleObjects();
	}

	public void presentAudioMarkAddView() {
		// A new panel is built on every presentation and seeded with the player's time and
		// duration at that moment, so the mark records when the button was pressed.
		mAudioMarkAddView = PapyrusAudioMarkAddView.loadFromXm();
		mAudioMarkAddView.setCurrentTime(mAudioBar.getCurrentTime());
		mAudioMarkAddView.setDuration(mAudioBar.getDuration());
		mAudioMarkAddView.updateStatus();
		mAudioMarkAddView.setDelegate(this);

		mAudioMarkAddView.setFrame(BKView.getBounds(this.getView()));
		mAudioMarkAddView.setAlpha(0);

		this.getView().addView(mAudioMarkAddView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				mAudioMarkAddView.setAlpha(1.0f);
			}
		});

		this.setStatusBarVisible(false, true);
		this.hideAllMenuViewsAnimated(true);
	}

	public void dismissAudioMarkAddViewAnimated(boolean animated) {
		if(animated) {
			BKAnimator.animateWithDuration(300, new Runnable() {
				@Override
				public void run() {
					mAudioMarkAddView.setAlpha(0.0f);
				}
			},
					new BKAnimator.AnimationHandler() {
				@Override
				public void onComplete() {
					// Removal and nulling wait for the fade to complete; handleBackPressed treats
					// a null field as no panel showing.
					mAudioMarkAddView.removeFromSuperview();
					mAudioMarkAddView = null;
				}
			});
		}
		else {
			mAudioMarkAddView.removeFromSuperview();
			mAudioMarkAddView = null;
		}
	}

	public void presentAudioRateViewForRate(float rate) {
		// Built fresh each time and preset with the player's current rate, which the caller reads
		// from the audio bar.
		mAudioRateView = PapyrusAudioRateView.loadFromXml();
		mAudioRateView.setRate(rate);
		mAudioRateView.setDelegate(this);

		mAudioRateView.setFrame(BKView.getBounds(this.getView()));
		mAudioRateView.setAlpha(0);

		BKView.addView(this.getView(), mAudioRateView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				mAudioRateView.setAlpha(1.0f);
			}
		});

		this.setStatusBarVisible(false, true);
		this.hideAllMenuViewsAnimated(true);
	}

	public void dismissAudioRateViewAnimated(boolean animated) {
		if(animated) {
			BKAnimator.animateWithDuration(300, new Runnable() {
				@Override
				public void run() {
					mAudioRateView.setAlpha(0.0f);
				}
			},
					new BKAnimator.AnimationHandler() {
				@Override
				public void onComplete() {
					// As with the add-mark panel, the field is cleared only after the fade
					// completes.
					mAudioRateView.removeFromSuperview();
					mAudioRateView = null;
				}
			});
		}
		else {
			mAudioRateView.removeFromSuperview();
			mAudioRateView = null;
		}

		this.setStatusBarVisible(false, animated);
		this.suspendOrResumeVisibleObjects();
	}

	public void addAudioMarkAtTimeWithNoteText(long time, long duration, String noteText) {
		int episodeIndex = this.getIndexOfCurrentEpisode();
		// Uses the current episode, or episode 0 when none is selected; the mark stores the
		// episode's start location with length 0, and the audio position goes in time and
		// duration.
		PapyrusEpisodeSection episodeSection = this.getBook().getEpisodeSectionAtIndex(episodeIndex);

		PapyrusAudioMark audioMark = new PapyrusAudioMark();
		audioMark.setLocation(episodeSection.getLocation());
		audioMark.setLength(0);
		audioMark.setVolume(this.getBook().getVolume());
		audioMark.setMarkedTime(new Date());
		// Null title and note are stored as empty strings so the mark never holds null text.
		audioMark.setPreviewText(episodeSection.getTitle()!=null ? episodeSection.getTitle() : "");
		audioMark.setTime(time);
		audioMark.setDuration(duration);
		audioMark.setNoteText(noteText!=null ? noteText : "");
		audioMark.setSource("local");

		this.getBook().addMark(audioMark);
	}

	@Override
	public void marksButtonPressed(View sender) {
		this.presentAudioMarksView();
	}

	@Override
	public void bookmarkButtonPressed(View sender) {
		this.presentAudioMarkAddView();
	}

	public void rateButtonPressed(View sender) {
		this.presentAudioRateViewForRate(mAudioBar.getRate());
	}

	@Override
	public void mediaBarDidFinishPlayingSuccessfully(PapyrusBookViewMediaBar mediaBar, boolean success) {
		// Callbacks from other media bars are ignored; a finished track advances to the next
		// episode.
		if(mediaBar==mAudioBar) {
			this.playAudioForNextEpisode();
		}
	}

	@Override
	public void mediaBarDidRequestToPlayNextMedia(PapyrusBookViewMediaBar mediaBar) {
		if(mediaBar==mAudioBar) {
			this.playAudioForNextEpisode();
		}
	}

	@Override
	public void mediaBarDidRequestToPlayPrevMedia(PapyrusBookViewMediaBar mediaBar) {
		if(mediaBar==mAudioBar) {
			this.playAudioForPrevEpisode();
		}
	}

	@Override
	protected BKBookView.BKPageTurnEffect getTurnEffectForBookView() {
		// Audio books turn pages with no animation effect, and the settings view is told the same
		// with "None".
		return BKBookView.BKPageTurnEffect.NONE;
	}

	@Override
	public String getTurnEffectForBookSettingsView(PapyrusBookSettingsView settingsView) {
		return "None";
	}

	@Override
	public void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView settingsView, String theme) {
		super.bookSettingsViewDidChangeTheme(settingsView, theme);

		mAudioMarksView.setTheme(theme);
	}

	@Override
	public void bookViewDidReachBeginOfFirstPage(BKBookView bookView) {
		// do nothing
	}

	@Override
	public void bookViewDidReachEndOfLastPage(BKBookView bookView) {
		// do nothing
	}

	@Override
	public void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView audioMarksView, long location, long time) {
		// Seeks and closes only if the jump succeeded; otherwise the marks list stays open.
		if(this.jumpToLocation(location, false)) {
			mAudioBar.setCurrentTime(time);
			this.dismissAudioMarksViewAnimated(true);
		}
	}

	@Override
	public void audioMarksViewDidDeleteMark(PapyrusAudioMarksView audioMarksView, PapyrusAudioMark audioMark) {
	}

	@Override
	public void audioMarksViewDidRequestToClose(PapyrusAudioMarksView audioMarksView) {
		this.dismissAudioMarksViewAnimated(true);
	}

	@Override
	public void audioMarkAddViewDidRequsetToAddMarkWithNoteText(PapyrusAudioMarkAddView audioMarkAddView, String noteText) {
		this.addAudioMarkAtTimeWithNoteText(
				audioMarkAddView.getCurrentTime(), 
				audioMarkAddView.getDuration(), 
				noteText);

		this.dismissAudioMarkAddViewAnimated(true);
	}

	@Override
	public void audioMarkAddViewDidRequsetToClose(PapyrusAudioMarkAddView audioMarkAddView) {
		this.dismissAudioMarkAddViewAnimated(true);
	}

	@Override
	public void audioRateViewDidSelectToRate(PapyrusAudioRateView audioRateView, float rate) {
		mAudioBar.setRate(rate);
	}

	@Override
	public void audioRateViewDidRequestToClose(PapyrusAudioRateView audioRateView) {
		this.dismissAudioRateViewAnimated(true);
	}

	@Override
	public void bookViewDidMoveToPageAtIndex(BKBookView bookView, int index, boolean animated) {
		super.bookViewDidMoveToPageAtIndex(bookView, index, animated);

		//
		//	if index of episode has changed, play audio for new episode
		//
		int currentIndex = this.getIndexOfEpisodeForLocation(mLastLocation);
		if(currentIndex!=mCurrentIndex) {
			mCurrentIndex = currentIndex;
			playAudioForCurrentEpisode();
		}
	}

	@Override
	protected boolean handleBackPressed() {

		boolean handled = true;
		// Overlays are closed in priority order, marks list first; the marks view is tested by
		// alpha because it stays attached, the other two by null because dismissal removes them.
		if(!mAudioMarksView.isHidden() && mAudioMarksView.getAlpha()>0) {
			this.dismissAudioMarksViewAnimated(true);
		}
		else if(mAudioMarkAddView!=null && !mAudioMarkAddView.isHidden()) {
			this.dismissAudioMarkAddViewAnimated(true);
		}
		else if(mAudioRateView!=null && !mAudioRateView.isHidden()) {
			this.dismissAudioRateViewAnimated(true);
		}
		else handled = super.handleBackPressed();

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume up while muted saves volume 1 under "AudioPlayer:volume" and unmutes; the key
			// is still passed to the superclass.
			if(mAudioBar.getAudioPlayer().isMuted()) {

				SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
				SharedPreferences.Editor editor = userDefaults.edit();
				editor.putInt("AudioPlayer:volume", 1);
				editor.apply();

				mAudioBar.getAudioPlayer().unmute();
			}
			break;
		default: break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void release() {
		// Unmutes before releasing so the player is not left muted.
		if(mAudioBar.getAudioPlayer().isMuted()) {
			mAudioBar.getAudioPlayer().unmute();
		}
		super.release();
	}
}
