/*
 * Connects the audio book reader's widgets to this controller after the superclass has loaded the
 * layout. The steps match the article reader: lookup by id, delegate and data source assignment,
 * and button wiring to handlers named by string. It also detaches the contents, marks and message
 * views while keeping their references. An audio marks view is loaded from XML instead of being
 * found in this layout. On tablets the toolbar's page info view is moved to overlay the root view.
 */
package net.jalsavo.bookapp.bookview;

import android.os.Bundle;
import android.view.ViewGroup;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusAudioBookViewController;
import net.jalsavo.papyrus.PapyrusAudioMarksView;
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

public class AudioBookViewController extends PapyrusAudioBookViewController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);

        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        // This is the root of the inflated layout, used below as the parent of the tablet page
        // info overlay.
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);

        mBookView = (PapyrusBookView) findViewById(R.id.bookView);
        mBookView.setDelegate(this);
        // The book view reports events to this controller and also asks it for its content.
        mBookView.setDataSource(this);

        mBrightnessMask = (BKView) findViewById(R.id.brightnessMask);
        // The brightness mask ignores touches so that gestures reach the page underneath.
        mBrightnessMask.setUserInteractionEnabled(false);

        mTitleBar = (PapyrusBookViewTitleBar) findViewById(R.id.titleBar);
        // The action is matched by string, so renaming the handler needs the literal changed too.
        mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
        mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
        mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");

        mPointsBar = (PapyrusBookViewPointsBar) findViewById(R.id.pointsBar);
        mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");

        mExamBar = (PapyrusBookViewExamBar) findViewById(R.id.examBar);
        mExamBar.getStopButton().addTargetWithAction(this, "stopExamButtonPressed");

        mVideoBar = (PapyrusBookViewVideoBar) findViewById(R.id.videoBar);
        mVideoBar.setDelegate(this);
        // The slider is delegated to its own bar, which relays to the controller set on the line
        // above.
        mVideoBar.getTimeSlider().setDelegate(mVideoBar);

        mAudioBar = (PapyrusBookViewAudioBar) findViewById(R.id.audioBar);
        mAudioBar.setDelegate(this);
        // As with the video bar, the audio bar handles its slider's events itself.
        mAudioBar.getTimeSlider().setDelegate(mAudioBar);

        mSettingsView = (PapyrusBookSettingsView) findViewById(R.id.settingsView);
        mSettingsView.setDelegate(this);

        mSearchView = (PapyrusSearchView) findViewById(R.id.searchView);
        mSearchView.setDelegate(this);
        mSearchView.setDataSource(this);
        // The search view and its search bar each need a delegate, set separately.
        mSearchView.getSearchBar().setDelegate(this);

        mContentsView = (PapyrusContentsView) findViewById(R.id.contentsView);
        mContentsView.setDelegate(this);
        // The delegate is set before removal, so the detached view still reports back when it is
        // reattached.
        mContentsView.removeFromSuperview();

        mMarksView = (PapyrusMarksView) findViewById(R.id.marksView);
        mMarksView.setDelegate(this);
        mMarksView.removeFromSuperview();

        // The audio marks view comes from its own XML rather than from this layout, so no
        // findViewById is used.
        mAudioMarksView = PapyrusAudioMarksView.loadFromXml();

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
            // The page info view must first leave the toolbar, since ViewGroup.addView throws for
            // a child that still has a parent. It then overlays the whole screen.
            rootView.addView(mToolbar.getPageInfoView());
        }

        // The thumbnails view is built in code, so the layout has no thumbnails id.
        mThumbnailsView = new PapyrusThumbnailsView(this);

        mMessageView = (PapyrusMessageView) findViewById(R.id.messageView);
        // The message view is kept in its field but taken out of the view tree.
        mMessageView.removeFromSuperview();

        mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
    }
}
