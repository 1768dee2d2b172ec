/*
 * Builds the book reader screen by binding the view fields inherited from
 * PapyrusBookViewController to views from the activity layout. Each field is wired to this
 * controller, which acts as delegate, data source or button target. loadView lets the superclass
 * run first and then finds each bar and panel by resource id. The contents, marks and message
 * panels are detached from the layout right after lookup, and their fields still hold them. On
 * tablets the toolbar's page info view moves up to the layout root, and the thumbnails view is
 * built in code.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class BookViewController extends PapyrusBookViewController {

	@Override
	protected void loadView(final Bundle savedInstanceState) {

		// Runs before any lookup, because findViewById on the activity only finds views already
		// placed in its content view.
		super.loadView(savedInstanceState);

		// The platform puts the content view inside the android.R.id.content frame, so its first
		// child is the root of this screen's layout; the tablet branch adds to it.
		final ViewGroup mRootView = (ViewGroup) ((ViewGroup)(findViewById(android.R.id.content))).getChildAt(0);

		mBookView = (PapyrusBookView)findViewById(R.id.bookView);
		mBookView.setDelegate(this);
		mBookView.setDataSource(this);

		mBrightnessMask = (BKView)findViewById(R.id.brightnessMask);
		mBrightnessMask.setUserInteractionEnabled(false);

		mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
		// Handlers are named by string, so the compiler does not check that the method exists;
		// renaming a handler means renaming it here too.
		mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
		mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
		mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

		mPointsBar = (PapyrusBookViewPointsBar)findViewById(R.id.pointsBar);
		mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

		mExamBar = (PapyrusBookViewExamBar)findViewById(R.id.examBar);
		mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed");

		mVideoBar = (PapyrusBookViewVideoBar)findViewById(R.id.videoBar);
		mVideoBar.setDelegate(this);
		// The slider's delegate is its own bar, and the bar in turn has this controller as its
		// delegate.
		mVideoBar.getTimeSlider().setDelegate(mVideoBar);

		mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
		mAudioBar.setDelegate(this);
		mAudioBar.getTimeSlider().setDelegate(mAudioBar);

		mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
		mSettingsView.setDelegate(this);

		mSearchView = (PapyrusSearchView)findViewById(R.id.searchView);
		mSearchView.setDelegate(this);
		mSearchView.setDataSource(this);
		mSearchView.getSearchBar().setDelegate(this);

		mContentsView = (PapyrusContentsView)findViewById(R.id.contentsView);
		mContentsView.setDelegate(this);
		// Detached as soon as it is wired; the field keeps the view after it leaves the layout.
		mContentsView.removeFromSuperview();

		mMarksView = (PapyrusMarksView)findViewById(R.id.marksView);
		mMarksView.setDelegate(this);
		mMarksView.removeFromSuperview();

		mToolbar = (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
		mToolbar.setDelegate(this);
		mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed");
		mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed");
		mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed");
		mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed");
		mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed");
		mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed");
		mToolbar.getBookmarkButton().addTargetWithAction(this, "bookmarkButtonPressed");
		mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed");
		mToolbar.getPrevContentsButton().addTargetWithAction(this, "prevContentsButtonPressed");
		mToolbar.getNextContentsButton().addTargetWithAction(this, "nextContentsButtonPressed");
		mToolbar.getHistoryBackButton().addTargetWithAction(this, "historyBackButtonPressed");

		if (BaseKit.isTablet()) {
			// Detached first, because Android's addView throws IllegalStateException for a child
			// that already has a parent.
			BKView.removeFromSuperview(mToolbar.getPageInfoView());
			mRootView.addView(mToolbar.getPageInfoView());
		}

		// Built in code with this controller as context instead of being taken from the layout.
		mThumbnailsView = new PapyrusThumbnailsView(this);

		mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
		mMessageView.removeFromSuperview();

		mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
	}
}
