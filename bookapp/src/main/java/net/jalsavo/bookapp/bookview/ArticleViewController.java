/*
 * Connects the article reader's widgets to this controller after the superclass has loaded the
 * layout. Each widget is found by id into an inherited field and given this controller as delegate
 * or data source, or both. Its buttons are wired to handlers named by string. The contents, marks
 * and message views are detached from the hierarchy while their fields keep them. On tablets the
 * toolbar's page info view is moved to overlay the root view, and the thumbnails view is built in
 * code.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusArticleViewController;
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
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;

public class ArticleViewController extends PapyrusArticleViewController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // The first child of the platform content frame is the root of the inflated layout, and
        // the tablet overlay below is added to it.
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);

        mBookView = (PapyrusBookView) findViewById(R.id.bookView);
        mBookView.setDelegate(this);
        // The book view reports events to this controller and also asks it for its content.
        mBookView.setDataSource(this);

        mBrightnessMask = (BKView) findViewById(R.id.brightnessMask);
        // The mask only dims the page, so it must not take touches meant for the book view beneath
        // it.
        mBrightnessMask.setUserInteractionEnabled(false);

        mTitleBar = (PapyrusBookViewTitleBar) findViewById(R.id.titleBar);
        // The action is a plain string that the compiler does not check, so it must keep matching
        // the handler's method name.
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
        mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
        mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

        mPointsBar = (PapyrusBookViewPointsBar) findViewById(R.id.pointsBar);
        mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

        mExamBar = (PapyrusBookViewExamBar) findViewById(R.id.examBar);
        mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed");

        mVideoBar = (PapyrusBookViewVideoBar) findViewById(R.id.videoBar);
        mVideoBar.setDelegate(this);
        // The time slider reports to its own bar, not to this controller, and the bar in turn
        // reports to the controller.
        mVideoBar.getTimeSlider().setDelegate(mVideoBar);

        mAudioBar = (PapyrusBookViewAudioBar) findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);

        mSettingsView = (PapyrusBookSettingsView) findViewById(R.id.settingsView);
        mSettingsView.setDelegate(this);

        mSearchView = (PapyrusSearchView) findViewById(R.id.searchView);
        mSearchView.setDelegate(this);
        mSearchView.setDataSource(this);
        // The search bar inside the search view has its own delegate, set separately from the
        // search view's delegate.
        mSearchView.getSearchBar().setDelegate(this);

        mContentsView = (PapyrusContentsView) findViewById(R.id.contentsView);
        mContentsView.setDelegate(this);
        // The delegate is set before removal, so the detached contents view still reports to this
        // controller when it is shown again.
        mContentsView.removeFromSuperview();

        mMarksView = (PapyrusMarksView) findViewById(R.id.marksView);
        mMarksView.setDelegate(this);
        mMarksView.removeFromSuperview();

        mToolbar = (PapyrusBookViewToolbar) findViewById(R.id.toolbar);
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
            // Overlay pageInfoView on screen
            BKView.removeFromSuperview(mToolbar.getPageInfoView());
            // A view with a parent cannot be added elsewhere, because ViewGroup.addView throws, so
            // the removal above must come first. The view then sits on top of the whole screen
            // rather than inside the toolbar.
            rootView.addView(mToolbar.getPageInfoView());
        }

        // Unlike the other views, the thumbnails view is built here rather than found in the
        // layout.
        mThumbnailsView = new PapyrusThumbnailsView(this);

        mMessageView = (PapyrusMessageView) findViewById(R.id.messageView);
        // Kept in the field but out of the hierarchy, like the contents and marks views.
        mMessageView.removeFromSuperview();

        mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
    }
}
