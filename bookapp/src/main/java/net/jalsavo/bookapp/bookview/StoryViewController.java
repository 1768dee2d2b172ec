/*
 * Builds the story reader screen, where only some views come from the layout: the book view, title
 * bar, audio bar, thumbnails, message and fullscreen views. The brightness mask, the points, exam
 * and video bars, the search, contents and marks panels and the toolbar are created in code and
 * added to the layout root. All of these except the toolbar are hidden. Of the title bar only the
 * home button gets a target. The settings view is looked up inside the title bar.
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
import net.jalsavo.papyrus.PapyrusContentsView;
import net.jalsavo.papyrus.PapyrusMarksView;
import net.jalsavo.papyrus.PapyrusMessageView;
import net.jalsavo.papyrus.PapyrusSearchView;
import net.jalsavo.papyrus.PapyrusStoryViewController;
import net.jalsavo.papyrus.basekit.BKView;

public class StoryViewController extends PapyrusStoryViewController {

	@Override
	protected void loadView(final Bundle savedInstanceState) {
		super.loadView(savedInstanceState);

		final ViewGroup mRootView = (ViewGroup) ((ViewGroup)(findViewById(android.R.id.content))).getChildAt(0);

		mBookView = (PapyrusBookView)findViewById(R.id.bookView);
		mBookView.setDelegate(this);
		mBookView.setDataSource(this);

		// Created here instead of found by id, then hidden and added to the root, so the field
		// refers to a view that is attached but not shown.
		mBrightnessMask = new BKView(this);
		mBrightnessMask.setHidden(true);
		mRootView.addView(mBrightnessMask);

		mTitleBar = (PapyrusBookViewTitleBar)findViewById(R.id.titleBar);
		mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");

		mPointsBar = new PapyrusBookViewPointsBar(this);
		mPointsBar.setHidden(true);
		mRootView.addView(mPointsBar);

		mExamBar = new PapyrusBookViewExamBar(this);
		mExamBar.setHidden(true);
		mRootView.addView(mExamBar);

		mVideoBar = new PapyrusBookViewVideoBar(this);
		mVideoBar.setHidden(true);
		mRootView.addView(mVideoBar);

		mAudioBar = (PapyrusBookViewAudioBar)findViewById(R.id.audioBar);
		mAudioBar.setDelegate(this);
		mAudioBar.getTimeSlider().setDelegate(mAudioBar);
		// Detached after its slider and delegate are wired; the field still holds the bar.
		mAudioBar.removeFromSuperview();

		// View.findViewById searches only the title bar and its descendants, so this layout must
		// place the settings view inside the title bar.
		mSettingsView = (PapyrusBookSettingsView)mTitleBar.findViewById(R.id.settingsView);
		mSettingsView.setDelegate(this);

		mSearchView = new PapyrusSearchView(this);
		mSearchView.setHidden(true);
		mRootView.addView(mSearchView);

		mContentsView = new PapyrusContentsView(this);
		mContentsView.setHidden(true);
		mRootView.addView(mContentsView);

		mMarksView = new PapyrusMarksView(this);
		mMarksView.setHidden(true);
		mRootView.addView(mMarksView);

		mToolbar = new PapyrusBookViewToolbar(this);
		mToolbar.setDelegate(this);
		// Made fully transparent instead of hidden, so it keeps its place in the layout.
		mToolbar.setAlpha(0.0f);
		mRootView.addView(mToolbar);

		// Cast to this package's ThumbnailsView subclass, so the layout must declare that class
		// for this id or a ClassCastException results.
		mThumbnailsView = (ThumbnailsView)findViewById(R.id.thumbnailsView);
		// The tile view gets the thumbnails view itself as both data source and delegate.
		mThumbnailsView.getTileView().setDataSource(mThumbnailsView);
		mThumbnailsView.getTileView().setDelegate(mThumbnailsView);
		mRootView.addView(mThumbnailsView);

		mMessageView = (PapyrusMessageView)findViewById(R.id.messageView);
		mMessageView.removeFromSuperview();

		mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
	}

}
