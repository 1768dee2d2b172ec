/*
 * Plays an ordered list of audio tracks supplied by a DataSource through one BKAudioPlayer and
 * reports every state change to an optional Delegate. Integer.MAX_VALUE - 1 marks that there is no
 * current track. prev and next step to the neighbouring index, wrap at either end only when
 * looping is on, and stop when there is no neighbour. A finished track advances to the next one,
 * and losing audio focus pauses playback. The constructor registers with the app delegate as an
 * audio observer, and release unregisters it.
 */
package net.jalsavo.papyrus.basekit;

import android.media.AudioManager;

public class BKJukebox implements BKAudioPlayer.Delegate, BKAudioSession.AudioSessionObserver
{
	public enum BKJukeboxStatus
	{
		BKJukeboxStatusPlaying,
		BKJukeboxStatusPaused,
		BKJukeboxStatusStopped
	}
	
	
	public interface Delegate
	{
		public abstract void jukeboxDidStateChanged(BKJukebox jukebox);
	}
	
	public interface DataSource
	{
		public abstract int getNumberOfTracksInJukebox(BKJukebox jukebox);
		public abstract BKAudioTrack jukeboxTrackAtIndex(BKJukebox jukebox, int index);
	}
	
	
	// Singleton pattern
	private static BKJukebox sSharedInstance = null;
	
	public static BKJukebox getSharedInstance()
	{
		if(sSharedInstance == null)
		{
			sSharedInstance = new BKJukebox();
		}
		
		return sSharedInstance;
	}
	
	
	protected BKAudioPlayer mPlayer;
	
	public BKJukebox()
	{
		mPlayer = new BKAudioPlayer();
		mPlayer.setDelegate(this);
		
		// Starts at the no-track sentinel, so prev and next both stop until a track has been
		// played.
		mCurrentIndex = Integer.MAX_VALUE - 1;
		
		BKAppDelegate.getSharedDelegate().addAudioObserver(this);
	}
	
	public void playAtIndex(int index)
	{
		BKAudioTrack track = null;
		
		// An index at or past the track count leaves the state unchanged and sends no
		// notification.
		if(this.getNumberOfTracks() > index)
		{
			track = this.getTrackAtIndex(index);
		}
		
		if(track != null)
		{
            mPlayer.playWithURL(track.getUrl(), track.getTime());
			mCurrentIndex = index;
			mCurrentTrack = track;
			
			didChangeState();
		}
	}
	
	public void prepareAtIndex(int index)
	{
		BKAudioTrack track = null;
		
		if(this.getNumberOfTracks() > index)
		{
			track = this.getTrackAtIndex(index);
		}
		
		if(track != null)
		{
            mPlayer.prepareWithURL(track.getUrl(), track.getTime());
			mCurrentIndex = index;
			mCurrentTrack = track;
			
			didChangeState();
		}
	}
	
	public void stop()
	{
		mPlayer.stop();
		
		mCurrentIndex = Integer.MAX_VALUE - 1;
		mCurrentTrack = null;
		
		didChangeState();
	}
	
	public void pause()
	{
		mPlayer.pause();
		
		didChangeState();
	}
	
	public void resume()
	{
		mPlayer.play();
		
		didChangeState();
	}
	
	public void prev()
	{
		int indexToPlay = getPrevIndex();
		
		// The sentinel means there is no previous track, so playback stops instead.
		if(indexToPlay == Integer.MAX_VALUE - 1)
		{
			this.stop();
		}
		else
		{
			this.playAtIndex(indexToPlay);
		}
	}
	
	public void next()
	{
		int indexToPlay = getNextIndex();
		
		if(indexToPlay == Integer.MAX_VALUE - 1)
		{
			stop();
		}
		else
		{
			this.playAtIndex(indexToPlay);
		}
	}
	
	/**
	 * Playing takes precedence over paused; every other player state is reported as stopped.
	 */
	public BKJukeboxStatus getStatus()
	{
		return mPlayer.isPlaying() ? BKJukeboxStatus.BKJukeboxStatusPlaying
								   : mPlayer.isPaused() ? BKJukeboxStatus.BKJukeboxStatusPaused
										 				: BKJukeboxStatus.BKJukeboxStatusStopped;
	}
	
	
	private DataSource mDataSource;
	
	public void setDataSource(DataSource dataSource)
	{
		mDataSource = dataSource;
	}
	
	public DataSource getDataSource()
	{
		return mDataSource;
	}
	
	private Delegate mDelegate;
	
	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}
	
	public Delegate getDelegate()
	{
		return mDelegate;
	}
	
	private String mIdentifier;
	
	public void setIdentifier(String identifier)
	{
		mIdentifier = identifier;
	}
	
	public String getIdentifier()
	{
		return mIdentifier;
	}
	
	private int mCurrentIndex;
	
	public int getCurrentIndex()
	{
		return mCurrentIndex;
	}
	
	private BKAudioTrack mCurrentTrack;
	
	public BKAudioTrack getCurrentTrack()
	{
		return mCurrentTrack;
	}
	
	public void setCurrentTime(long time)
	{
		mPlayer.setCurrentTime(time);
	}
	
	public long getCurrentTime()
	{
		return mPlayer.getCurrentTime();
	}
	
	public long getRemainingTime()
	{
		// Example: a duration of 5000 with the current time at 1200 leaves 3800.
		return mPlayer.getDuration() - mPlayer.getCurrentTime();
	}
	
	public long getDuration()
	{
		return mPlayer.getDuration();
	}
	
	private boolean mLoop;
	
	public void setLoop(boolean loop)
	{
		mLoop = loop;
	}
	
	public boolean isLoop()
	{
		return mLoop;
	}
	
	/**
	 * A data source must be set before any call that counts or fetches tracks.
	 */
	public int getNumberOfTracks()
	{
		return mDataSource.getNumberOfTracksInJukebox(this);
	}
	
	public BKAudioTrack getTrackAtIndex(int index)
	{
		return mDataSource.jukeboxTrackAtIndex(this, index);
	}
	
	
	private void didChangeState()
	{
		if(mDelegate != null)
		{
			mDelegate.jukeboxDidStateChanged(this);
		}
	}
	
	private int getPrevIndex()
	{
		int prevIndex = Integer.MAX_VALUE - 1;
		
		// Example: with 5 tracks and looping on, index 0 steps back to 4; with looping off it
		// returns the sentinel, so prev stops.
		if(mCurrentIndex == 0)
		{
			if(mLoop)
			{
				prevIndex = this.getNumberOfTracks() - 1;
			}
		}
		else if(mCurrentIndex != Integer.MAX_VALUE - 1)
		{
			prevIndex = mCurrentIndex - 1;
		}
		
		return prevIndex;
	}
	
	private int getNextIndex()
	{
		int nextIndex = Integer.MAX_VALUE - 1;
		
		// Example: with 5 tracks, index 4 wraps to 0 when looping and returns the sentinel
		// otherwise.
		if(mCurrentIndex == this.getLastIndex())
		{
			if(mLoop)
			{
				nextIndex = 0;
			}
		}
		else if(mCurrentIndex != Integer.MAX_VALUE - 1)
		{
			nextIndex = mCurrentIndex + 1;
		}
		
		return nextIndex;
	}
	
	private int getLastIndex()
	{
		int numberOfTracks = this.getNumberOfTracks();
		
		// With zero tracks this returns 0 rather than -1.
		return numberOfTracks == 0 ? 0 : numberOfTracks - 1;
	}

	@Override
	public void audioPlayerDidFinishPlayingSuccessfully(BKAudioPlayer audioPlayer, boolean successfully)
	{
		// Advances whatever the value of the successfully flag, so a failed track also moves on.
		next();
	}

	@Override
	public void audioSessionDidChangeFocusForReason(int focusChangeType)
	{
		// Only a permanent focus loss pauses playback; other focus changes are ignored.
		if(focusChangeType == AudioManager.AUDIOFOCUS_LOSS && getStatus() == BKJukeboxStatus.BKJukeboxStatusPlaying)
		{
			pause();
		}
	}
	
	public void release()
	{
		BKAppDelegate.getSharedDelegate().removeAudioObserver(this);
	}
}
