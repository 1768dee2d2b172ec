/*
 * Wires the webtoon reader's screen once the inherited view loading has run. Views looked up from
 * the layout are cast into inherited fields and given this controller as delegate or data source.
 * Button taps are registered as method-name strings targeting this controller. The exam and video
 * bars and the search, contents, marks and thumbnail panels are built in code, not taken from the
 * layout.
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
import net.jalsavo.papyrus.PapyrusThumbnailsView;
import net.jalsavo.papyrus.PapyrusWebtoonViewController;
import net.jalsavo.papyrus.basekit.BKView;

public class WebtoonViewController extends PapyrusWebtoonViewController
{
	@Override
	protected void loadView(Bundle savedInstanceState) {
		super.loadView(savedInstanceState);
		
		mBookView = (PapyrusBookView) findViewById(R.id.bookView); {
			mBookView.setDelegate(this);
			mBookView.setDataSource(this);
		}
		
		mBrightnessMask = (BKView) findViewById(R.id.brightnessMask); {
			// Turning off interaction keeps the mask from handling touches, so only its visual
			// effect remains over the page.
			mBrightnessMask.setUserInteractionEnabled(false);
		}
		
		mTitleBar = (PapyrusBookViewTitleBar) findViewById(R.id.titleBar); {
			mTitleBar.getHomeButton().addTargetWithAction(this, "homeButtonPressed");
			mTitleBar.getReviewButton().addTargetWithAction(this, "reviewButtonPressed");
			mTitleBar.getSearchButton().addTargetWithAction(this, "searchButtonPressed");
		}
		
		mPointsBar = (PapyrusBookViewPointsBar) findViewById(R.id.pointsBar); {
			mPointsBar.getInfoButton().addTargetWithAction(this, "pointsInfoButtonPressed");
		}
		
		// Created here rather than looked up, so the layout needs no entries for these two bars.
		mExamBar = new PapyrusBookViewExamBar(this);
		mVideoBar = new PapyrusBookViewVideoBar(this);
		
		mAudioBar = (PapyrusBookViewAudioBar) findViewById(R.id.audioBar); {
			mAudioBar.setDelegate(this);
			// The time slider reports to the audio bar that owns it, not to this controller.
			mAudioBar.getTimeSlider().setDelegate(mAudioBar);
		}
		
		mSettingsView = (PapyrusBookSettingsView) findViewById(R.id.settingsView); {
			mSettingsView.setDelegate(this);
		}
		
		mSearchView = new PapyrusSearchView(this);
		mContentsView = new PapyrusContentsView(this);
		mMarksView = new PapyrusMarksView(this);
		
		mToolbar = (PapyrusBookViewToolbar) findViewById(R.id.toolbar); {
			mToolbar.setDelegate(this);
			mToolbar.getPrevButton().addTargetWithAction(this, "prevButtonPressed");
			mToolbar.getNextButton().addTargetWithAction(this, "nextButtonPressed");
			mToolbar.getRotateLockButton().addTargetWithAction(this, "rotateLockButtonPressed");
			mToolbar.getRotateUnlockButton().addTargetWithAction(this, "rotateUnlockButtonPressed");
			mToolbar.getSettingsButton().addTargetWithAction(this, "settingsButtonPressed");
		}
		
		mThumbnailsView = new PapyrusThumbnailsView(this);
		
		mMessageView = (PapyrusMessageView) findViewById(R.id.messageView); {
			// Detached right after lookup; the field still holds the view, so it stays reachable
			// while off screen.
			mMessageView.removeFromSuperview();
		}
		
		// Stored without further setup.
		mFullscreenView = (ViewGroup) findViewById(R.id.fullscreenView);
	}
}
