/*
 * Shows a popup that plays one audio file for a book page. It offers play and pause, 5-second
 * skips, a seek slider, elapsed and remaining time labels, and an optional script pane. Callers
 * set the file name, time range and script before activation. didActivate then finds the file,
 * prepares the player, loads the script and starts playback. While playing, a repeating
 * main-thread timer calls updateStatus, which copies the player's duration and position into the
 * labels and slider and swaps the play and pause buttons. Closing while audio plays pauses it and
 * asks the user, with prompt number 1001, whether to continue or close.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKSlider;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusAudioPlayerView
		extends
			PapyrusBookPopupView
		implements
			BKAudioPlayer.Delegate,
			BKSlider.Delegate
{
    /**
     * Adds no methods of its own; it exists so that getDelegate can return this narrower type.
     */
    public interface Delegate
			extends
				PapyrusBookPopupView.Delegate
    {
    }
	
	/*********************************************************************************
	 * methods to fit parsing rule for xml-inflation
	 *********************************************************************************/

	public PapyrusAudioPlayerView(Context context)
	{
		super(context);
	}

	public PapyrusAudioPlayerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PapyrusAudioPlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PapyrusAudioPlayerView(Context context, net.jalsavo.papyrus.sbml.Rect frame)
	{
		super(context, frame);
	}

	/*********************************************************************************
	 * static methods
	 *********************************************************************************/

    public static PapyrusAudioPlayerView loadFromXmlWithOwner(PapyrusPageView owner)
    {
    	PapyrusAudioPlayerView playerView;
    	
		// Picks the tablet or phone layout. The cast relies on that layout's root being this
		// class.
		if (BaseKit.isTablet())
		{
			playerView = (PapyrusAudioPlayerView) BaseKit.loadFromXml("audioplayerview_tablet");
		}
		else
		{
			playerView = (PapyrusAudioPlayerView) BaseKit.loadFromXml("audioplayerview_phone");
		}

		// The owner must be set before activation, because the file lookup and the script loading
		// reach the book through getOwner().
		playerView.setOwner(owner);
		
		return playerView;
    }

	/*********************************************************************************
	 * methods to override (implement BKView)
	 *********************************************************************************/

	@Override
	protected void onCreateView(AttributeSet attrs)
    {
		super.onCreateView(attrs);
		
		// DO NOTHING
    }
    
	// must match with 'header/tag' values defined in xml.
    @Override
	protected void onInflateView()
    {
		super.onInflateView();
		
		mTitleLabel = (BKLabel)         findViewWithTag("titleLabel", BKLabel.class);
		mScriptView =                   findViewWithTag("scriptView", View.class);
		// The script title bar, close button and sbml view are searched inside mScriptView, so
		// scriptView must be found before them.
		mScriptTitleBar =               mScriptView.findViewWithTag("scriptTitleBar");
		mCloseScriptButton = (BKButton) mScriptView.findViewWithTag("closeScriptButton");
		mScriptButton = (BKButton)      findViewWithTag("scriptButton", BKButton.class);
		mSbmlView = (PapyrusSbmlScrollView) mScriptView.findViewWithTag("sbmlView");
		mPlayerView =                   findViewWithTag("playerView", View.class);
		mPlayButton = (BKButton)        findViewWithTag("playButton", BKButton.class);
		mPauseButton = (BKButton)       findViewWithTag("pauseButton", BKButton.class);
		mFastForwardButton = (BKButton) findViewWithTag("fastForwardButton", BKButton.class);
		mFastRewindButton = (BKButton)  findViewWithTag("fastRewindButton", BKButton.class);
		mTimeSlider = (BKSlider)        findViewWithTag("timeSlider", BKSlider.class);
		mPlayingTimeLabel = (BKLabel)   findViewWithTag("playingTimeLabel", BKLabel.class);
		mDuringTimeLabel = (BKLabel)    findViewWithTag("duringTimeLabel", BKLabel.class);

		mContentView =   (BKView)   findViewWithTag("contentView", BKView.class);
		mTitleBar =      (BKView)   findViewWithTag("titleBar", BKView.class);
		mCloseButton =   (BKButton) findViewWithTag("closeButton", BKButton.class);

		// Makes this view the slider's delegate, so that dragging the slider seeks the player
		// through sliderDidChangeValue.
		mTimeSlider.setDelegate(this);

		// Actions are bound by method name as strings. Renaming any handler below means changing
		// its string here too, and each handler takes a View sender.
		mCloseButton.addTargetWithAction(this, "closeButtonPressed");
		mCloseScriptButton.addTargetWithAction(this, "closeScriptButtonPressed");
		mFastForwardButton.addTargetWithAction(this, "fastForwardButtonPressed");
		mFastRewindButton.addTargetWithAction(this, "fastRewindButtonPressed");
		mPlayButton.addTargetWithAction(this, "playButtonPressed");
		mPauseButton.addTargetWithAction(this, "pauseButtonPressed");
		mScriptButton.addTargetWithAction(this, "scriptButtonPressed");
    }

    @Override
	protected void initAttributes()
	{
		super.initAttributes();
		
		mAudioPlayer = new BKAudioPlayer();
		mAudioPlayer.setDelegate(this);

		// Default range handed to prepareWithURL. It applies unless setTime replaces it before
		// didActivate.
		mTime = BKMediaTime.getFullTime();
	}

    @Override
	protected void initSubviews()
	{
		super.initSubviews();

		mTimeSlider.setValue(0);
		mTimeSlider.setMinimumValue(0);

		// The script pane and its toggle start hidden. Only setScript with a non-empty script
		// reveals the toggle.
		BKView.setHidden(mScriptView, true);
		BKView.setHidden(mScriptButton, true);

		mScriptButton.setTitle(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"), 0);

		setTitle(BKResources.getLocalizedString(R.string.label_play_audio, "듣기"));

		// Starts in the stopped look: the play button is opaque and the pause button transparent.
		showPlayButton();
	}

    /*********************************************************************************
	 * methods to override (implement PapyrusPopupView)
	 *********************************************************************************/

	public void setDelegate(Delegate delegate)
	{
		super.setDelegate(delegate);
	}

	@Override
	public Delegate getDelegate()
	{
		return (Delegate) super.getDelegate();
	}

    // must be called before didActivate() is called.
    public void setFilename(String filename)
    {
    	// Read by getURLForAudioFile during didActivate, so setting it later has no effect on the
    	// current playback.
    	mFilename = filename;
    }
    
    public void setTime(BKMediaTime time)
    {
    	mTime = time;
    }
    
    /**
     * Touches mScriptButton, so it needs onInflateView to have run. A null or empty script leaves
     * the toggle as it was; it does not hide it again.
     */
    public void setScript(String script)
    {
    	mScript = script;
    	
    	if ((mScript != null) &&
    		(mScript.length() > 0))
    	{
    		mScriptButton.setHidden(false);
    	}
    }
    
    public void setAlwaysShowsScript(boolean alwaysShowsScript)
    {
    	mAlwaysShowsScript = alwaysShowsScript;
    	
    	// Only true acts here; passing false does not undo an earlier forced display.
    	if (mAlwaysShowsScript)
    	{
    		forceToShowScript();
    	}
    }
    
    /**
     * Does nothing while mLockUpdatingStatus is true. Remaining time is duration minus position.
     * For example, 185000 and 65000 ms give labels "1:05" and "2:00". The slider's maximum is the
     * duration, so its value is in the same ms units as the player.
     */
    public void updateStatus()
    {
    	if (! mLockUpdatingStatus)
    	{
	    	long durationTime = mAudioPlayer.getDuration();
	    	long playingTime = mAudioPlayer.getCurrentTime();
	    	long duringTime = durationTime - playingTime;
	    	
	    	mPlayingTimeLabel.setText(getStringFromTime(playingTime));
	    	mDuringTimeLabel.setText(getStringFromTime(duringTime));
	    	
    		mTimeSlider.setMinimumValue(0);
    		mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
    		mTimeSlider.setValue(mAudioPlayer.getCurrentTime());
	    	
	    	if (mAudioPlayer.isPlaying())
	    	{
	    		hidePlayButton();
	    	}
	    	else
	    	{
	    		showPlayButton();
	    	}
	    }
    }
    
    public void forceToShowScript()
    {
    	// Hides both the toggle and the close button, so a forced script pane has no control to
    	// dismiss it.
    	mScriptButton.setHidden(true);
    	mCloseScriptButton.setHidden(true);
    	
    	showScriptViewAnimated(false);
    }
    
    /*********************************************************************************
	 * override methods (override PapyrusPopupView)
	 *********************************************************************************/

    @Override
	protected void didActivate()
	{
		super.didActivate();

		// Takes the player view and play button frames after the superclass activation and keeps
		// them in protected fields.
		mPlayerViewFrame = BKView.getFrame(mPlayerView);

		mPlayButtonFrame = mPlayButton.getFrame();
		
		// Order matters. The player must be prepared before play() and the script loaded before
		// showing. The final updateStatus fills the labels at once instead of waiting for the
		// first timer tick.
		prepareToPlay();
		
		loadScript();
		
		startPlaying();
		
		updateStatus();
	}

    @Override
	protected void didDeactivate()
	{
		super.didDeactivate();

		// Stops the player when the popup leaves the screen.
		mAudioPlayer.stop();
	}

    protected void prepareToPlay()
    {
    	Uri url = getURLForAudioFile();
    	
    	// If no file is found, nothing is prepared and the slider keeps its earlier values.
    	// didActivate still goes on to call startPlaying.
    	if (url != null)
    	{
    		mAudioPlayer.prepareWithURL(url, mTime);

    		mTimeSlider.setMinimumValue(0);
    		mTimeSlider.setMaximumValue(mAudioPlayer.getDuration());
    		mTimeSlider.setValue(0);
    	}
    }
    
    protected void startPlaying()
    {
    	mAudioPlayer.play();
    	
    	// Starts a timer only if none is running, so repeated play presses do not stack several
    	// refresh timers.
    	if (mUpdateTimer == null)
    	{
    		startUpdateTimer();
    	}
    	
    	hidePlayButton();
    }
    
    protected void stopPlaying()
    {
    	// Stopping differs from pausing by rewinding to 0, so the next play starts from the
    	// beginning.
    	mAudioPlayer.pause();
    	mAudioPlayer.setCurrentTime(0);

    	if (mUpdateTimer != null)
    	{
    		stopUpdateTimer();
    	}
    	
    	showPlayButton();
    }
    
    protected void pausePlaying()
    {
    	mAudioPlayer.pause();

    	// Stops the refresh timer while paused, so the labels keep showing the paused position.
    	if (mUpdateTimer != null)
    	{
    		stopUpdateTimer();
    	}
    	
    	showPlayButton();
    }
    
    protected void resumePlaying()
    {
    	mAudioPlayer.play();

    	// Same steps as startPlaying. The player keeps its paused position, so playback continues
    	// from there.
    	if (mUpdateTimer == null)
    	{
    		startUpdateTimer();
    	}
    	
    	hidePlayButton();
    }

    protected void jumpToForward()
    {
		// Clamps to the duration. For example, position 183000 ms plus 5000 gives 188000, which
		// becomes 185000 for a 185000 ms file.
		long duration = mAudioPlayer.getDuration();
		long expectedTime = mAudioPlayer.getCurrentTime() + 5000L;
		long adjustedTime = Math.min(expectedTime, duration);
		
		mAudioPlayer.setCurrentTime(adjustedTime);
		
		updateStatus();
    }

    protected void jumpToBackward()
    {
    	// Clamps at zero. For example, position 3000 ms minus 5000 would be -2000, so it seeks to
    	// 0.
    	long adjustedTime = Math.max(mAudioPlayer.getCurrentTime() - 5000L, 0);
		
		mAudioPlayer.setCurrentTime(adjustedTime);
		
		updateStatus();
    }

    /**
     * Looks first for a book resource named mFilename in "Audios". Failing that, it takes the
     * book's data path under "Records" and swaps its extension for m4a, so a name ending ".mp3"
     * becomes the same path ending ".m4a". It uses that path only if the file exists. Otherwise it
     * returns null.
     */
    protected Uri getURLForAudioFile()
    {
    	Uri urlForFile = null;
    	
		PapyrusResourceLoader resourceLoader = getOwner().getBook().getResourceLoader();
		
		String filePath = resourceLoader.getResourcePathWithName(mFilename, "Audios");
		
		if (filePath != null)
		{
			urlForFile = resourceLoader.getURLForFileAtPath(filePath);
		}
		else
		{
			PapyrusBook book = getOwner().getBook();
			
			String path = book.getDataPathWithName(mFilename, "Records");
			path = BKString.getStringByDeletingPathExtension(path);
			path = BKString.getStringByAppendingPathExtension(path, "m4a");
			
			if (BKFileManager.fileExistsAtPath(path))
			{
				urlForFile = resourceLoader.getURLForFileAtPath(path);
			}
		}
		
		return urlForFile;
    }
    
    protected void loadScript()
    {
    	// mScript is used as a section identifier in the owner's book. A null script skips
    	// loading.
    	if (mScript != null)
    	{
    		mSbmlView.loadSectionForIdentifier(mScript, getOwner().getBook());
    	}
    }

    /*********************************************************************************
	 * private methods
	 *********************************************************************************/

    private void showPlayButton()
    {
    	// The play and pause buttons stay in the layout. Only their alpha changes, fading over 200
    	// units given to BKAnimator.
    	BKAnimator.animateWithDuration(200, new Runnable()
    	{
			@Override
			public void run()
			{
		    	mPlayButton.setAlpha(1.0f);
		    	mPauseButton.setAlpha(0.0f);
			}
    	});
    }
    
    private void hidePlayButton()
    {
    	BKAnimator.animateWithDuration(200, new Runnable()
    	{
			@Override
			public void run()
			{
		    	mPlayButton.setAlpha(0.0f);
		    	mPauseButton.setAlpha(1.0f);
			}
    	});
    }
    
    private void showScriptViewAnimated(boolean animated)
    {
    }
    
    private void hideScriptViewAnimated(boolean animated)
    {
    }

    /**
     * Period passed to TimerUtils.createScheduledTimer for the status refresh.
     */
    private static final int UPDATE_INTERVAL = 100;
    
    private void startUpdateTimer()
	{
		// The handler runs on the main looper, so updateStatus touches views on the UI thread. The
		// null check drops messages that arrive after stopUpdateTimer has cleared the field.
		mUpdateTimer = TimerUtils.createScheduledTimer(UPDATE_INTERVAL, true, false, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (mUpdateTimer != null)
				{
					handleUpdateTimer();
				}
			}
		});
	}

	private void stopUpdateTimer()
	{
		// Needs a running timer. Setting the field to null is what the start paths and the
		// handler's check read as "not running".
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}

	private void handleUpdateTimer()
	{
		updateStatus();
	}

	/**
	 * Converts milliseconds to text, showing hours only when there is at least one. For example,
	 * 3725000 gives 3725 s, which is "1:02:05", and 65000 gives "1:05".
	 */
	private String getStringFromTime(long msecs)
	{
	    int uHours = (int)(msecs/1000)/3600;
	    int uMinutes = ((int)(msecs/1000/60))%60;
	    int uSeconds = ((int)(msecs/1000))%60;
	 
	    if (uHours > 0)
	    {
		    return String.format("%d:%02d:%02d", uHours, uMinutes, uSeconds); 
	    }
	    else
	    {
		    return String.format("%d:%02d", uMinutes, uSeconds); 
	    }
	}


    /*********************************************************************************
	 * implement methods of PapyrusPopupView
	 *********************************************************************************/
    
	@Override
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation)
	{
		super.applyTheme(theme, orientation);

		final PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		// Selects the landscape variants of the button and thumb images below.
		final boolean landscape = orientation == PapyrusBook.Orientation.LANDSCAPE ? 
				                  true : 
				                  false;
        
		mScriptView.setBackgroundColor(themeData.getBackgroundColorForTheme(theme));
        mScriptTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        
        Drawable image = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseScriptButton.setImageDrawable(image, 0);
    	
    	mSbmlView.setTheme(theme);
    	
		mPlayingTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
		mDuringTimeLabel.setTextColor(themeData.getLabelColorForTheme(1, theme));
		
		// Each label in mTimeInfoLabels gets the secondary label colour (index 2). The array
		// starts empty.
		for (BKLabel infoLabel : mTimeInfoLabels)
		{
			infoLabel.setTextColor(themeData.getLabelColorForTheme(2, theme));
		}

		image = themeData.getImageNamed("bookview_popup_btn_play.png", theme, "BookView", landscape);
        mPlayButton.setImageDrawable(image, 0);

		image = themeData.getImageNamed("bookview_popup_btn_pause.png", theme, "BookView", landscape);
        mPauseButton.setImageDrawable(image, 0);
		
		image = themeData.getImageNamed("bookview_popup_btn_forward.png", theme, "BookView", landscape);
        mFastForwardButton.setImageDrawable(image, 0);
		
		image = themeData.getImageNamed("bookview_popup_btn_rewind.png", theme, "BookView", landscape);
        mFastRewindButton.setImageDrawable(image, 0);
        
		mScriptButton.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));
		mScriptButton.setTitleColor(themeData.getLabelColorForTheme(1, theme), 0);

		image = themeData.getImageNamed("bookview_mediabar_scroll_thumb.png", theme, "BookView", landscape);
		mTimeSlider.setThumbImageDrawable(image, 0);
		
		// The slider tracks use 1x1 solid-colour images: semi-transparent grey for the played part
		// and opaque white for the rest.
		int color = Color.argb(0xB3, 0x73, 0x73, 0x73);
		image = ImageUtils.getImageWithColor(color, new Size(1.0f, 1.0f));
		mTimeSlider.setMinimumTrackImageDrawable(image, 0);
		
		color = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
		image = ImageUtils.getImageWithColor(color, new Size(1.0f, 1.0f));
		mTimeSlider.setMaximumTrackImageDrawable(image, 0);
	}

	@Override
	public void didRequestToClose()
	{
		// While playing, this pauses first and shows prompt 1001 instead of closing. When not
		// playing, stopPlaying rewinds the file and the superclass closes the popup.
		if (mAudioPlayer.isPlaying())
		{
			pausePlaying();
			
			promptMessageWithNumber(1001,
				BKResources.getLocalizedString(R.string.alert_notify, "알림"),
				BKResources.getLocalizedString(R.string.msg_popup_003, "재생 중입니다."),
				BKResources.getLocalizedString(R.string.label_continue, "계속하기"),
				BKResources.getLocalizedString(R.string.label_close, "닫기"),
				null);
		}
		else
		{
			stopPlaying();
			
			super.didRequestToClose();
		}
	}

	@Override
	protected void didClickButtonAtIndex(int buttonIndex, int number)
	{
		// Answers prompt 1001. Index 1 calls didRequestToClose again, and since playback was
		// paused it now takes the closing branch. Any other index resumes playback. Other prompt
		// numbers go to the superclass.
		if (number == 1001)
		{
			if (buttonIndex == 1)
			{
				this.didRequestToClose();
			}
			else
			{
				resumePlaying();
			}
		}
		else
		{
			super.didClickButtonAtIndex(buttonIndex, number);
		}
	}
	
	/*********************************************************************************
	 * button actions
	 *********************************************************************************/
	
	public void playButtonPressed(View sender)
	{
		startPlaying();
	}
	
	public void pauseButtonPressed(View sender)
	{
		pausePlaying();
	}

	public void stopButtonPressed(View sender)
	{
		stopPlaying();
	}

	public void fastForwardButtonPressed(View sender)
	{
		jumpToForward();
	}

	public void fastRewindButtonPressed(View sender)
	{
		jumpToBackward();
	}

	public void scriptButtonPressed(View sender)
    {
    	showScriptViewAnimated(true);
    }
	
	public void closeScriptButtonPressed(View sender)
	{
    	hideScriptViewAnimated(true);
	}

	/*********************************************************************************
	 * implement (override) methods (BKSlider.Delegate)
	 *********************************************************************************/
	
	@Override
	public void sliderTouchDown(BKSlider slider)
	{
		// DO NOTHING
	}

	@Override
	public void sliderTouchUp(BKSlider slider)
	{
		// DO NOTHING
	}

	@Override
	public void sliderDidChangeValue(BKSlider slider, float value)
	{
		// Seeks to the slider's own current value, cut to an int in ms, rather than the value
		// argument. It then clears the lock and refreshes the labels right away.
		mAudioPlayer.setCurrentTime((int) slider.getValue());
		
		mLockUpdatingStatus = false;

		updateStatus();
	}
	
	/*********************************************************************************
	 * implement (override) methods (BKAudioPlayer.Delegate)
	 *********************************************************************************/
	
	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean flag)
	{
		// At the end of the file, this rewinds to 0 and stops the refresh timer. updateStatus then
		// shows 0:00 and the play button, because the player is no longer playing.
		mAudioPlayer.setCurrentTime(0);
		
		stopUpdateTimer();

		updateStatus();
	}

	@Override
	public void release()
	{
		super.release();
		
		// Stops playback, which rewinds the player and cancels any running refresh timer, after
		// the superclass release.
		stopPlaying();
	}

    /*********************************************************************************
	 * private variables
	 *********************************************************************************/
    
    protected BKAudioPlayer mAudioPlayer;
    private String mFilename;
    /**
     * Time range handed to the player's prepareWithURL. It defaults to BKMediaTime.getFullTime().
     */
    private BKMediaTime mTime;
    /**
     * A null value means no refresh timer is running. Both the start and stop paths test it.
     */
    protected Timer mUpdateTimer;
    private String mScript;
    private boolean mAlwaysShowsScript;
    /**
     * When true, updateStatus skips its refresh. sliderDidChangeValue sets it back to false.
     */
    protected boolean mLockUpdatingStatus;

    protected View mScriptView;
    protected View mScriptTitleBar;
    protected BKButton mCloseScriptButton;
    protected PapyrusSbmlScrollView mSbmlView;
    protected View mPlayerView;
    protected BKLabel mPlayingTimeLabel;
    protected BKLabel mDuringTimeLabel;
    protected BKButton mPlayButton;
    protected BKButton mFastForwardButton;
    protected BKButton mFastRewindButton;
    protected BKSlider mTimeSlider;
    protected BKLabel[] mTimeInfoLabels = new BKLabel[0];
    protected BKButton mPauseButton;
    protected BKButton mScriptButton;
    
	/**
	 * Frames recorded in didActivate.
	 */
	protected Rect mPlayButtonFrame;
	protected Rect mPlayerViewFrame;
}
