/*
 * Builds the comic reader screen on top of PapyrusComicViewController, following the same steps as
 * the book screen. After the superclass setup, each inherited view field is bound to a layout view
 * found by id. This controller becomes delegate, data source or action target for each of those
 * views. The contents, marks and message panels are detached once they are wired. On tablets the
 * toolbar's page info view is moved to the layout root, and the thumbnails view is created in code
 * rather than found.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewExamBar;
import net.jalsavo.papyrus.PapyrusBookViewPointsBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.PapyrusBookViewVideoBar;
import net.jalsavo.papyrus.PapyrusComicViewController;
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ComicViewController extends PapyrusComicViewController {

	@Override
	protected void loadView(final Bundle savedInstanceState) {

		// Must come before the lookups: findViewById on the activity returns only views that are
		// already in its content view.
		super.loadView(savedInstanceState);

		// The first child of the platform's android.R.id.content frame is this layout's root view;
		// only the tablet branch below uses it.
		final ViewGroup mRootView = (ViewGroup) ((ViewGroup)(findViewById(android.R.id.content))).getChildAt(0);

		mBookView = (PapyrusBookView)findViewById(R.id.bookView);
		mBookView.setDelegate(this);
		mBookView.setDataSource(this);

		mBrightnessMask = (BKView)findViewById(R.id.brightnessMask);
		mBrightnessMask.setUserInteractionEnabled(false);

		mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
		// Each action is a method name given as a string, so a renamed handler method is not
		// caught by the compiler and must be changed here as well.
		mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
		mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
		mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

		mPointsBar = (PapyrusBookViewPointsBar)findViewById(R.id.pointsBar);
		mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

		mExamBar = (PapyrusBookViewExamBar)findViewById(R.id.examBar);
		mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed");

		mVideoBar = (PapyrusBookViewVideoBar)findViewById(R.id.videoBar);
		mVideoBar.setDelegate(this);
		// The time slider reports to the video bar, while the bar reports to this controller.
		mVideoBar.getTimeSlider().setDelegate(mVideoBar);

		mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
		mAudioBar.setDelegate(this);
		// The audio bar is wired the same way, with its slider delegating to the bar itself.
		mAudioBar.getTimeSlider().setDelegate(mAudioBar);

		mSettingsView = (PapyrusBookSettingsView)findViewById(R.id.settingsView);
		mSettingsView.setDelegate(this);

		mSearchView = (PapyrusSearchView)findViewById(R.id.searchView);
		mSearchView.setDelegate(this);
		mSearchView.setDataSource(this);
		mSearchView.getSearchBar().setDelegate(this);

		mContentsView = (PapyrusContentsView)findViewById(R.id.contentsView);
		mContentsView.setDelegate(this);
		// Removed from the layout right after setup; the field remains the only reference this
		// method keeps to it.
		mContentsView.removeFromSuperview();

		mMarksView = (PapyrusMarksView)findViewById(R.id.marksView);
		mMarksView.setDelegate(this);
		mMarksView.removeFromSuperview();

		mToolbar = (PapyrusBookViewToolbar)findViewById(R.id.toolbar);
		mToolbar.setDelegate(this);
		mToolbar.getContentsButton().addTargetWithAction(this, "contentsButtonPressed");
		mToolbar.getMarksButton().addTargetWithAction(this, "marksButtonPressed");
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
			// Android's addView throws IllegalStateException if the child still has a parent, so
			// the view is detached before it is re-added to the root.
			BKView.removeFromSuperview(mToolbar.getPageInfoView());
			mRootView.addView(mToolbar.getPageInfoView());
		}

		// Unlike the other panels, the thumbnails view does not come from the layout and is
		// constructed with this controller as context.
		mThumbnailsView = new PapyrusThumbnailsView(this);

		mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
		mMessageView.removeFromSuperview();

		mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
	}
}
