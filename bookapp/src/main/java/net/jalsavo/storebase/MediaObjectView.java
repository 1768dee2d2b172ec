/*
 * Drives a list of media display units against one video player view: actions choose an index,
 * then load, play or sync that unit's media, and the player used is remembered in mPlayerView.
 * Child controls are sorted by class and "type" into lists, and a repeating update timer redraws
 * them from the player's state through updateControls. In sync mode a PapyrusMediaSyncher holds
 * one block per playable unit, and a second timer calls updateMediaSyncBlock so the selection
 * follows playback, repeats a block or pauses at its end. mCurrentIndex is the shared selection
 * that actions, both timers and the focus checks read and write.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusMediaSyncBlock;
import net.jalsavo.papyrus.PapyrusMediaSyncher;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSectionView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusVendorVideoView;
import net.jalsavo.papyrus.PapyrusVideoObjectView;
import net.jalsavo.papyrus.PapyrusVideoView;
import net.jalsavo.papyrus.PapyrusWebVideoView;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

public class MediaObjectView extends ShowcaseObjectView {
	// Controls
	protected ArrayList<PapyrusLabel> mTitleLabels;
	protected ArrayList<PapyrusLabel> mAuthorLabels;
	
	/**
	 * The control lists are filled by configureControlsForObjectViews, pruned by
	 * removeControlsForObjectViews and emptied by resetControls; updateControls walks every one of
	 * them on each update tick.
	 */
	protected ArrayList<PapyrusButton> mPlayButtons;
	protected ArrayList<PapyrusSectionView> mPlaySections;
	
	protected ArrayList<PapyrusButton> mPauseButtons;
	protected ArrayList<PapyrusSectionView> mPauseSections;
	
	protected ArrayList<PapyrusButton> mStopButtons;
	protected ArrayList<PapyrusSectionView> mStopSections;
	
	protected ArrayList<PapyrusButton> mNextButtons;
	protected ArrayList<PapyrusButton> mPrevButtons;
	protected ArrayList<PapyrusCheckBox> mRepeatCheckBoxes;
	
	protected ArrayList<PapyrusSlider> mTimeSliders;
	protected ArrayList<PapyrusProgressView> mTimeProgressViews;
	protected ArrayList<PapyrusLabel> mTimeLabels;
	protected ArrayList<PapyrusLabel> mDurationLabels;
	
	/**
	 * Selected display unit, or BaseKit.NotFound; read by focus checks, control updates and
	 * next/prev, and rewritten by every media action and by the sync timer.
	 */
	protected int mCurrentIndex;
	/**
	 * Set by the "repeat" action and cleared by "repeat-done"; in sync mode it makes the timer
	 * seek back to the start of the finished block instead of moving on, and the repeat checkboxes
	 * mirror it.
	 */
	protected boolean mRepeatsCurrent;
	
	/**
	 * Created on the first sync from the display units; once it exists, next and prev sync instead
	 * of play, and didResume restarts the sync timer.
	 */
	protected PapyrusMediaSyncher mMediaSyncher;
	/**
	 * Block seen on the previous sync tick; comparing it with the syncher's current block is how a
	 * change of block is detected, and null makes the next tick treat any block as new.
	 */
	protected PapyrusMediaSyncBlock mCurrentSyncBlock;
	/**
	 * Set after a pauses-when-finished pause so the paused action and script fire once per block;
	 * cleared when a new block starts or a new sync begins.
	 */
	protected boolean mSyncPaused;
	
	/**
	 * Player last used for play, load or sync; the fallback when action params name no "player",
	 * and the source of the state every control shows.
	 */
	protected PapyrusObjectView mPlayerView;
	
	/**
	 * Non-null only while the sync timer runs; the tick handler checks it, so ticks delivered
	 * after a stop are ignored as long as no new timer has been started.
	 */
	protected Timer mMediaSyncTimer;
	/**
	 * Same null convention as mMediaSyncTimer, for the timer that refreshes the controls.
	 */
	protected Timer mUpdateTimer;
	
	/**
	 * From the object's "loop" property; when true, next past the last unit wraps to 0 and prev
	 * before 0 wraps to the last.
	 */
	private boolean mLoop;
	
	public MediaObjectView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * Creates the empty control lists that the configure, remove and reset methods use without
	 * null checks, and starts with no selection.
	 */
	protected void initAttributes() {
		super.initAttributes();
		
		mTitleLabels = new ArrayList<PapyrusLabel>();
		mAuthorLabels = new ArrayList<PapyrusLabel>();
		
		mPlayButtons = new ArrayList<PapyrusButton>();
		mPlaySections = new ArrayList<PapyrusSectionView>();
		
		mPauseButtons = new ArrayList<PapyrusButton>();
		mPauseSections = new ArrayList<PapyrusSectionView>();
		
		mStopButtons = new ArrayList<PapyrusButton>();
		mStopSections = new ArrayList<PapyrusSectionView>();
		
		mNextButtons = new ArrayList<PapyrusButton>();
		mPrevButtons = new ArrayList<PapyrusButton>();
		
		mRepeatCheckBoxes = new ArrayList<PapyrusCheckBox>();
		
		mTimeSliders = new ArrayList<PapyrusSlider>();
		mTimeProgressViews = new ArrayList<PapyrusProgressView>();
		mTimeLabels = new ArrayList<PapyrusLabel>();
		mDurationLabels = new ArrayList<PapyrusLabel>();
		
		// 2147483646 marks that no media is selected
		mCurrentIndex = BaseKit.NotFound;
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
		super.setObject(object, objectHelper);
		
		// Read on every setObject with default false, so without the property next at the end and
		// prev at the start stop instead of wrapping.
		mLoop = boolValueForProperty("loop", false);
	}
	
	@Override
	public void reloadData() {
		// Unless the view saves or keeps state, a reload drops the selection; it is cleared before
		// super.reloadData so anything the base reload derives from mCurrentIndex already sees no
		// selection.
		if (!mSavesState && !mKeepsState) {
			mCurrentIndex = BaseKit.NotFound;
		}
		super.reloadData();
	}
	
	@Override
	protected void didActivate() {
		super.didActivate();
		
		// Controls refresh from the player on each update tick for as long as the view stays
		// active.
		startUpdateTimer();
	}
	
	@Override
	protected void didDeactivate() {
		super.didDeactivate();
		
		// Both stop methods dereference their timer field, hence the null checks before each call.
		if (mMediaSyncTimer != null) {
			stopMediaSyncTimer();
		}
		if (mUpdateTimer != null) {
			stopUpdateTimer();
		}
	}
	
	@Override
	protected void didSuspend() {
		super.didSuspend();
		
		if (mMediaSyncTimer != null) {
			stopMediaSyncTimer();
		}
		// The update timer is stopped here without a null check, so it must be running when
		// suspend is called.
		stopUpdateTimer();
	}
	
	@Override
	protected void didResume() {
		super.didResume();
		
		// The sync timer restarts only if an earlier sync built a syncher; the update timer always
		// restarts.
		if (mMediaSyncher != null) {
			startMediaSyncTimer();
		}
		startUpdateTimer();
	}
	
	/**
	 * Reports the current media as the focused cell, so base-class focus logic and
	 * getIndexOfCurrentMedia see the selection.
	 */
	@Override
	public int getIndexOfFocusedCell() {
		return mCurrentIndex;
	}
	
	@Override
	public boolean isFocusedCellForDisplayUnit(ShowcaseViewCell cell, DisplayUnit displayUnit) {
		// Outside editing, focus follows the current media once one is chosen, so only the cell
		// whose index equals mCurrentIndex is focused; with no selection, or while editing, the
		// base rule decides.
		if (!isEditing() && mCurrentIndex != BaseKit.NotFound) {
			return mCurrentIndex == cell.getIndex();
		} else {
			return super.isFocusedCellForDisplayUnit(cell, displayUnit);
		}
	}
	
	@Override
	protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		super.configureControlsForObjectViews(objectViews);
		
		// Each view is sorted by class, then by its "type" property; the else-if chain puts it in
		// at most one list, and classes or types not listed here are ignored. For example a
		// PapyrusLabel with type "duration" joins mDurationLabels.
		for (PapyrusObjectView objectView : objectViews) {
			if (objectView instanceof PapyrusButton) {
				PapyrusButton button = (PapyrusButton) objectView;
				String type = button.valueForProperty("type");
				if (type.equals("play")) {
					mPlayButtons.add(button);
				} else if (type.equals("pause")) {
					mPauseButtons.add(button);
				} else if (type.equals("stop")) {
					mStopButtons.add(button);
				} else if (type.equals("next")) {
					mNextButtons.add(button);
				} else if (type.equals("prev")) {
					mPrevButtons.add(button);
				}
				
			} else if (objectView instanceof PapyrusCheckBox) {
				PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
				String type = checkBox.valueForProperty("type");
				if (type.equals("repeat")) {
					mRepeatCheckBoxes.add(checkBox);
				}
				
			} else if (objectView instanceof PapyrusLabel) {
				PapyrusLabel label = (PapyrusLabel) objectView;
				String type = label.valueForProperty("type");
				if (type.equals("title")) {
					mTitleLabels.add(label);
				} else if (type.equals("author")) {
					mAuthorLabels.add(label);
				} else if (type.equals("time")) {
					mTimeLabels.add(label);
				} else if (type.equals("duration")) {
					mDurationLabels.add(label);
				}
				
			} else if (objectView instanceof PapyrusSlider) {
				PapyrusSlider slider = (PapyrusSlider) objectView;
				String type = slider.valueForProperty("type");
				if (type.equals("time")) {
					mTimeSliders.add(slider);
				}
				
			} else if (objectView instanceof PapyrusProgressView) {
				PapyrusProgressView progressView = (PapyrusProgressView) objectView;
				String type = progressView.valueForProperty("type");
				if (type.equals("time")) {
					mTimeProgressViews.add(progressView);
				}
				
			} else if (objectView instanceof PapyrusSectionView) {
				PapyrusSectionView panel = (PapyrusSectionView) objectView;
				String type = panel.valueForProperty("type");
				if (type.equals("play")) {
					mPlaySections.add(panel);
				} else if (type.equals("pause")) {
					mPauseSections.add(panel);
				} else if (type.equals("stop")) {
					mStopSections.add(panel);
				}
			}
		}
	}
	
	@Override
	protected void removeControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {
		super.removeControlsForObjectViews(objectViews);
		
		// Mirrors the configure pass by recomputing class and "type", so a view whose type changed
		// since it was configured is looked for in a different list and stays in the one it
		// joined.
		for (PapyrusObjectView objectView : objectViews) {
			if (objectView instanceof PapyrusButton) {
				PapyrusButton button = (PapyrusButton) objectView;
				String type = button.valueForProperty("type");
				if (type.equals("play")) {
					mPlayButtons.remove(button);
				} else if (type.equals("pause")) {
					mPauseButtons.remove(button);
				} else if (type.equals("stop")) {
					mStopButtons.remove(button);
				} else if (type.equals("next")) {
					mNextButtons.remove(button);
				} else if (type.equals("prev")) {
					mPrevButtons.remove(button);
				}
				
			} else if (objectView instanceof PapyrusCheckBox) {
				PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;
				String type = checkBox.valueForProperty("type");
				if (type.equals("repeat")) {
					mRepeatCheckBoxes.remove(checkBox);
				}
				
			} else if (objectView instanceof PapyrusLabel) {
				PapyrusLabel label = (PapyrusLabel) objectView;
				String type = label.valueForProperty("type");
				if (type.equals("title")) {
					mTitleLabels.remove(label);
				} else if (type.equals("author")) {
					mAuthorLabels.remove(label);
				} else if (type.equals("time")) {
					mTimeLabels.remove(label);
				} else if (type.equals("duration")) {
					mDurationLabels.remove(label);
				}
				
			} else if (objectView instanceof PapyrusSlider) {
				PapyrusSlider slider = (PapyrusSlider) objectView;
				String type = slider.valueForProperty("type");
				if (type.equals("time")) {
					mTimeSliders.remove(slider);
				}
				
			} else if (objectView instanceof PapyrusProgressView) {
				PapyrusProgressView progressView = (PapyrusProgressView) objectView;
				String type = progressView.valueForProperty("type");
				if (type.equals("time")) {
					mTimeProgressViews.remove(progressView);
				}
				
			} else if (objectView instanceof PapyrusSectionView) {
				PapyrusSectionView panel = (PapyrusSectionView) objectView;
				String type = panel.valueForProperty("type");
				if (type.equals("play")) {
					mPlaySections.remove(panel);
				} else if (type.equals("pause")) {
					mPauseSections.remove(panel);
				} else if (type.equals("stop")) {
					mStopSections.remove(panel);
				}
			}
		}
	}
	
	@Override
	protected void resetControls() {
		super.resetControls();
		
		// Empties every control list after the base reset, so the next tick touches none of the
		// previous controls.
		mTitleLabels.clear();
		mAuthorLabels.clear();
		
		mPlayButtons.clear();
		mPlaySections.clear();
		
		mPauseButtons.clear();
		mPauseSections.clear();
		
		mStopButtons.clear();
		mStopSections.clear();
		
		mNextButtons.clear();
		mPrevButtons.clear();
		
		mRepeatCheckBoxes.clear();
		
		mTimeSliders.clear();
		mTimeProgressViews.clear();
		mTimeLabels.clear();
		mDurationLabels.clear();
	}
	
	@Override
	protected void updateControls() {
		super.updateControls();
		
		// currentDisplayUnit is null when nothing is selected or the index yields no unit; that
		// one test picks between filled and placeholder values for every text and time control
		// below.
		DisplayUnit currentDisplayUnit = null;
		
		if (mCurrentIndex != BaseKit.NotFound) {
			currentDisplayUnit = getDisplayUnitAtIndex(mCurrentIndex);
		}
		
		boolean alivesMedia = (currentDisplayUnit != null);
		
		// Labels take the value from the unit's data dictionary; with no unit they show their own
		// "invalid-text" property, or null if unset. Destroyed controls are skipped one by one
		// because the lists can still hold them.
		for (PapyrusLabel titleLabel : mTitleLabels) {
			if (currentDisplayUnit != null) {
				if (!titleLabel.destroyed()) {
					String title = BKHashMap.getStringForKey(currentDisplayUnit.getDataDict(), "title");
					if (alivesMedia) {
						titleLabel.setText(title);
					} else {
						titleLabel.setText(titleLabel.valueForProperty("invalid-text", title));
					}
				}
			} else {
				if (!titleLabel.destroyed()) {
					titleLabel.setText(titleLabel.valueForProperty("invalid-text", null));
				}
			}
		}
		
		for (PapyrusLabel authorLabel : mAuthorLabels) {
			if (currentDisplayUnit != null) {
				if (!authorLabel.destroyed()) {
					String author = BKHashMap.getStringForKey(currentDisplayUnit.getDataDict(), "author");
					if (alivesMedia) {
						authorLabel.setText(author);
					} else {
						authorLabel.setText(authorLabel.valueForProperty("invalid-text", author));
					}
				}
			} else {
				if (!authorLabel.destroyed()) {
					authorLabel.setText(authorLabel.valueForProperty("invalid-text", null));
				}
			}
		}
		
		// Play buttons are selected, and play sections shown, only while a player exists and
		// reports playing.
		for (PapyrusButton playButton : mPlayButtons) {
			if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
				if (!playButton.destroyed()) {
					playButton.setSelected(true);
				}
			} else {
				if (!playButton.destroyed()) {
					playButton.setSelected(false);
				}
			}
		}
		
		for (PapyrusSectionView playPanel : mPlaySections) {
			if (mPlayerView != null && isMediaPlayingForPlayerView(mPlayerView)) {
				if (!playPanel.destroyed()) {
					playPanel.setHidden(false);
				}
			} else {
				if (!playPanel.destroyed()) {
					playPanel.setHidden(true);
				}
			}
		}
		
		for (PapyrusButton pauseButton : mPauseButtons) {
			if (mPlayerView != null && !isMediaPlayingForPlayerView(mPlayerView)) {
				if (!pauseButton.destroyed()) {
					pauseButton.setSelected(false);
				}
			} else {
				if (!pauseButton.destroyed()) {
					pauseButton.setSelected(true);
				}
			}
		}
		
		for (PapyrusSectionView pausePanel : mPauseSections) {
			if (mPlayerView != null && !isMediaPlayingForPlayerView(mPlayerView)) {
				if (!pausePanel.destroyed()) {
					pausePanel.setHidden(false);
				}
			} else {
				if (!pausePanel.destroyed()) {
					pausePanel.setHidden(true);
				}
			}
		}
		
		// Stop buttons are selected and stop sections shown while a player exists and is not
		// stopped; a player of another class counts as not stopped, since
		// isMediaStoppedForPlayerView returns false for it.
		for (PapyrusButton stopButton : mStopButtons) {
			if (mPlayerView != null && !isMediaStoppedForPlayerView(mPlayerView)) {
				if (!stopButton.destroyed()) {
					stopButton.setSelected(true);
				}
			} else {
				if (!stopButton.destroyed()) {
					stopButton.setSelected(false);
				}
			}
		}
		
		for (PapyrusSectionView stopPanel : mStopSections) {
			if (mPlayerView != null && !isMediaStoppedForPlayerView(mPlayerView)) {
				if (!stopPanel.destroyed()) {
					stopPanel.setHidden(false);
				}
			} else {
				if (!stopPanel.destroyed()) {
					stopPanel.setHidden(true);
				}
			}
		}
		
		// Repeat checkboxes mirror mRepeatsCurrent only; a unit's own "repeats" flag is not shown.
		for (PapyrusCheckBox repeatCheckBox : mRepeatCheckBoxes) {
			if (mRepeatsCurrent) {
				if (!repeatCheckBox.destroyed()) {
					repeatCheckBox.setSelected(true);
				}
			} else {
				if (!repeatCheckBox.destroyed()) {
					repeatCheckBox.setSelected(false);
				}
			}
		}
		
		// Slider range and position are the player's duration and current time divided by 1000 as
		// floats, e.g. 90500 and 30250 become max 90.5 and position 30.25; with no unit all three
		// are 0.
		for (PapyrusSlider timeSlider : mTimeSliders) {
			if (currentDisplayUnit != null) {
				if (!timeSlider.destroyed()) {
					long duration = 0;
					if (alivesMedia) {
						duration = getDurationForPlayerView(mPlayerView);
					}
					
					long currentTime = 0;
					if (alivesMedia) {
						currentTime = getCurrentTimeForPlayerView(mPlayerView);
					}
					
					timeSlider.setMinValue(0);
					timeSlider.setMaxValue(1.0f * duration / 1000);
					timeSlider.setPosition(1.0f * currentTime / 1000);
				}
			} else {
				if (!timeSlider.destroyed()) {
					timeSlider.setMinValue(0);
					timeSlider.setMaxValue(0);
					timeSlider.setPosition(0);
				}
			}
		}
		
		for (PapyrusProgressView timeProgress : mTimeProgressViews) {
			if (currentDisplayUnit != null) {
				if (!timeProgress.destroyed()) {
					long duration = 0;
					if (alivesMedia) {
						duration = getDurationForPlayerView(mPlayerView);
					}
					
					long currentTime = 0;
					if (alivesMedia) {
						currentTime = getCurrentTimeForPlayerView(mPlayerView);
					}
					
					timeProgress.setMinValue(0);
					timeProgress.setMaxValue(1.0f * duration / 1000);
					timeProgress.setPosition(1.0f * currentTime / 1000);
				}
			} else {
				if (!timeProgress.destroyed()) {
					timeProgress.setMinValue(0);
					timeProgress.setMaxValue(0);
					timeProgress.setPosition(0);
				}
			}
		}
		
		for (PapyrusLabel timeLabel : mTimeLabels) {
			if (currentDisplayUnit != null) {
				if (!timeLabel.destroyed()) {
					// With "inverts-value" the label shows the time left: duration 120000 and
					// current 30000 give 90000. Both values come from the player, which yields 0
					// for a non-video view.
					boolean invertsValue = timeLabel.boolValueForProperty("inverts-value", false);
					
					long duration = 0;
					if (alivesMedia) {
						duration = getDurationForPlayerView(mPlayerView);
					}
					
					long currentTime = 0;
					if (alivesMedia) {
						currentTime = getCurrentTimeForPlayerView(mPlayerView);
					}
					
					long time = currentTime;
					if (invertsValue) {
						time = duration - currentTime;
					}
					
					// The format defaults to "auto" and is passed unchanged to getStringFromTime.
					String format = timeLabel.valueForProperty("format", "auto");
					String timeString = getStringFromTime(time, format);
					// A zero duration, as with nothing loaded or an unsupported player class,
					// swaps in the label's "invalid-text", falling back to the formatted time.
					if (duration > 0) {
						timeLabel.setText(timeString);
					} else {
						timeLabel.setText(timeLabel.valueForProperty("invalid-text", timeString));
					}
				}
			} else {
				if (!timeLabel.destroyed()) {
					String format = timeLabel.valueForProperty("format", "auto");
					String timeString = getStringFromTime(0L, format);
					timeLabel.setText(timeLabel.valueForProperty("invalid-text", timeString));
				}
			}
		}
		
		// Duration labels follow the same rules as time labels, formatting the duration itself.
		for (PapyrusLabel durationLabel : mDurationLabels) {
			if (currentDisplayUnit != null) {
				if (!durationLabel.destroyed()) {
					long duration = 0;
					if (alivesMedia) {
						duration = getDurationForPlayerView(mPlayerView);
					}
					
					String format = durationLabel.valueForProperty("format", "auto");
					String timeString = getStringFromTime(duration, format);
					if (duration > 0) {
						durationLabel.setText(timeString);
					} else {
						durationLabel.setText(durationLabel.valueForProperty("invalid-text", timeString));
					}
				}
			} else {
				if (!durationLabel.destroyed()) {
					String format = durationLabel.valueForProperty("format", "auto");
					String timeString = getStringFromTime(0L, format);
					durationLabel.setText(durationLabel.valueForProperty("invalid-text", timeString));
				}
			}
		}
	}
	
	@Override
	public void performAction(final String action, final PapyrusActionParams params) {
		// Resolves the target unit: a "display-unit" identifier in params wins, otherwise
		// getIndexOfCurrentMedia supplies the current, focused or first unit.
		if (action.equals("play")) {
			String dataID = params.valueForProperty("display-unit");
			int newIndex = (dataID != null) ? getIndexOfCellForIdentifier(dataID) : BaseKit.NotFound;
			int index = (newIndex != BaseKit.NotFound) ? newIndex : getIndexOfCurrentMedia();
			
			if (index != BaseKit.NotFound) {
				DisplayUnit dataUnit = getDisplayUnitAtIndex(index);
				
				playMediaForDisplayUnit(dataUnit, params);
				
				// Slave cells are updated before mCurrentIndex changes, with the new index passed
				// explicitly.
				updateSlaveCellsWithDisplayUnitAtIndex(index);
				
				mCurrentIndex = index;
				
			} else {
				// If no unit was found while cells are still loading, the same call is wrapped in
				// a RunBlock stored in mLoadingHandler so it can be replayed later; action and
				// params are final so the block can capture them. The selection is cleared either
				// way.
				if (mLoadingCells) {
					mLoadingHandler = new RunBlock() {
						@Override
						public void run(Object arg) {
							MediaObjectView.this.performAction(action, params);
						}
					};
				}
				
				mCurrentIndex = BaseKit.NotFound;
			}
			
			// With autofocus the list scrolls to the new current cell; updateStatus runs in every
			// case, even when nothing was selected.
			if (autofocus()) {
				scrollToFocusedCell();
			}
			
			updateStatus();
			
		} else if (action.equals("load")) {
			// Resolves the index like "play" but only sets the media on the player, without
			// starting it.
			String dataID = params.valueForProperty("display-unit");
			int newIndex = (dataID != null) ? getIndexOfCellForIdentifier(dataID) : BaseKit.NotFound;
			int index = (newIndex != BaseKit.NotFound) ? newIndex : getIndexOfCurrentMedia();
			
			if (index != BaseKit.NotFound) {
				DisplayUnit dataUnit = getDisplayUnitAtIndex(index);
				
				loadMediaForDisplayUnit(dataUnit, params);
				
				updateSlaveCellsWithDisplayUnitAtIndex(index);
				
				mCurrentIndex = index;
				
			} else {
				if (mLoadingCells) {
					mLoadingHandler = new RunBlock() {
						@Override
						public void run(Object arg) {
							MediaObjectView.this.performAction(action, params);
						}
					};
				}
				
				mCurrentIndex = BaseKit.NotFound;
			}
			
			if (autofocus()) {
				scrollToFocusedCell();
			}
			
			updateStatus();
			
		} else if (action.equals("sync")) {
			// Resolves the index the same way, then hands the unit to the media syncher, which is
			// built and timed on first use.
			String dataID = params.valueForProperty("display-unit");
			int newIndex = (dataID != null) ? getIndexOfCellForIdentifier(dataID) : BaseKit.NotFound;
			int index = (newIndex != BaseKit.NotFound) ? newIndex : getIndexOfCurrentMedia();
			
			if (index != BaseKit.NotFound) {
				DisplayUnit dataUnit = getDisplayUnitAtIndex(index);
				
				syncMediaForDisplayUnit(dataUnit, params);
				
				updateSlaveCellsWithDisplayUnitAtIndex(index);
				
				mCurrentIndex = index;
				
			} else {
				if (mLoadingCells) {
					mLoadingHandler = new RunBlock() {
						@Override
						public void run(Object arg) {
							MediaObjectView.this.performAction(action, params);
						}
					};
				}
				
				mCurrentIndex = BaseKit.NotFound;
			}
			
			if (autofocus()) {
				scrollToFocusedCell();
			}
			
			updateStatus();
			
		} else if (action.equals("next")) {
			// getIndexOfNextMedia gives NotFound at the end when not looping. If a unit was
			// selected, the "last" reach action and script fire before the selection is cleared; a
			// second "next" then fires no reach handlers because mCurrentIndex is NotFound.
			int index = getIndexOfNextMedia();
			
			if (index != BaseKit.NotFound) {
				DisplayUnit dataUnit = getDisplayUnitAtIndex(index);
				
				// Once a syncher exists, stepping syncs to the unit's begin time within the synced
				// media instead of loading it for plain playback.
				if (mMediaSyncher != null) {
					syncMediaForDisplayUnit(dataUnit, params);
				} else {
					playMediaForDisplayUnit(dataUnit, params);
				}
				
				updateSlaveCellsWithDisplayUnitAtIndex(index);
				
				mCurrentIndex = index;
				
			} else {
				if (mCurrentIndex != BaseKit.NotFound) {
					performActionWhenReachWithPosition("last");
					performScriptWhenReachWithPosition("last");
				}
				
				mCurrentIndex = BaseKit.NotFound;
			}
			
			if (autofocus()) {
				scrollToFocusedCell();
			}
			
			updateStatus();
			
		} else if (action.equals("prev")) {
			// Mirrors next: NotFound at index 0 when not looping, and the "first" reach handlers
			// fire.
			int index = getIndexOfPrevMedia();
			
			if (index != BaseKit.NotFound) {
				DisplayUnit dataUnit = getDisplayUnitAtIndex(index);
				
				if (mMediaSyncher != null) {
					syncMediaForDisplayUnit(dataUnit, params);
				} else {
					playMediaForDisplayUnit(dataUnit, params);
				}
				
				updateSlaveCellsWithDisplayUnitAtIndex(index);
				
				mCurrentIndex = index;
				
			} else {
				if (mCurrentIndex != BaseKit.NotFound) {
					performActionWhenReachWithPosition("first");
					performScriptWhenReachWithPosition("first");
				}
				
				mCurrentIndex = BaseKit.NotFound;
			}
			
			if (autofocus()) {
				scrollToFocusedCell();
			}
			
			updateStatus();
			
		} else if (action.equals("repeat")) {
			// Both repeat actions resume a paused player; only the flag differs, and
			// updateMediaSyncBlock and the repeat checkboxes read it.
			if (mPlayerView != null && isMediaPausedForPlayerView(mPlayerView)) {
				playMediaForPlayerView(mPlayerView);
			}
			
			mRepeatsCurrent = true;
			
		} else if (action.equals("repeat-done")) {
			if (mPlayerView != null && isMediaPausedForPlayerView(mPlayerView)) {
				playMediaForPlayerView(mPlayerView);
			}
			
			mRepeatsCurrent = false;
			
		} else {
			super.performAction(action, params);
		}
	}
	
	protected void playMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusActionParams params) {
		// A configured "alternate-play-action" replaces playback: the unit's data fills the
		// "alternate-play-params" template and the action is fired with the unit attached, leaving
		// mPlayerView unchanged.
		String action = valueForProperty("alternate-play-action", null);
		
		if (action != null) {
			HashMap<String,Object> tmplParams1 = paramsForProperty("alternate-play-params");
			HashMap<String,Object> dataParams1 = getDataDictForActionParams(tmplParams1, dataUnit);
			
			PapyrusDataActionParams actionParams1 = new PapyrusDataActionParams(dataParams1);
			actionParams1.setDisplayUnit(dataUnit);
			
			didFireAction(action, actionParams1);
			
		} else {
			PapyrusObjectView playerView = getPlayerViewForParams(params);
			
			if (playerView != null) {
				// With "toggle" true, a player that is already playing is paused instead of
				// restarted; mPlayerView is only updated when playback starts.
				boolean toggle = params.boolValueForProperty("toggle", false);
				
				if (toggle && isMediaPlayingForPlayerView(playerView)) {
					pauseMediaForPlayerView(playerView);
					
				} else {
					playMediaForDisplayUnit(dataUnit, playerView);
					
					mPlayerView = playerView;
				}
			}
		}
	}
	
	protected void playMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusObjectView playerView) {
		// A null media name makes this a no-op; otherwise the media is set with the unit's begin
		// and end times and started.
		String mediaName = getMediaNameForDisplayUnit(dataUnit, playerView);
		
		if (mediaName != null) {
			BKMediaTime mediaTime = new BKMediaTime();
			mediaTime.setBeginTime(getTimeIntervalForDisplayUnit(dataUnit, "begin-time"));
			mediaTime.setEndTime(getTimeIntervalForDisplayUnit(dataUnit, "end-time"));
			
			setMediaNamedForPlayerView(mediaName, mediaTime, playerView);
			playMediaForPlayerView(playerView);
		}
	}

	protected void loadMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusActionParams params) {
		// Same alternate-action path as play, using the "alternate-load-action" and
		// "alternate-load-params" properties.
		String action = valueForProperty("alternate-load-action", null);
		
		if (action != null) {
			HashMap<String,Object> tmplParams1 = paramsForProperty("alternate-load-params");
			HashMap<String,Object> dataParams1 = getDataDictForActionParams(tmplParams1, dataUnit);
			
			PapyrusDataActionParams actionParams1 = new PapyrusDataActionParams(dataParams1);
			actionParams1.setDisplayUnit(dataUnit);
			
			didFireAction(action, actionParams1);
			
		} else {
			PapyrusObjectView playerView = getPlayerViewForParams(params);
			
			if (playerView != null) {
				loadMediaForDisplayUnit(dataUnit, playerView);
				
				mPlayerView = playerView;
			}
		}
	}
	
	protected void loadMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusObjectView playerView) {
		// Like the player-level play method but without starting playback.
		String mediaName = getMediaNameForDisplayUnit(dataUnit, playerView);
		
		if (mediaName != null) {
			BKMediaTime mediaTime = new BKMediaTime();
			mediaTime.setBeginTime(getTimeIntervalForDisplayUnit(dataUnit, "begin-time"));
			mediaTime.setEndTime(getTimeIntervalForDisplayUnit(dataUnit, "end-time"));
			
			setMediaNamedForPlayerView(mediaName, mediaTime, playerView);
		}
	}
	
	protected void syncMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusActionParams params) {
		// The syncher is built once from every unit that resolves a media name for this player and
		// is reused by later syncs; it must exist before the unit-level sync call. Resetting
		// mCurrentSyncBlock and mSyncPaused makes the next tick treat the current block as new and
		// re-select its unit.
		PapyrusObjectView playerView = getPlayerViewForParams(params);
		
		if (playerView != null) {
			if (mMediaSyncher == null) {
				ArrayList<PapyrusMediaSyncBlock> syncBlocks = buildMediaSyncBlocksWithPlayerView(playerView);
				mMediaSyncher = new PapyrusMediaSyncher(syncBlocks);
			}
			
			syncMediaForDisplayUnit(dataUnit, playerView);
			
			if (mMediaSyncTimer == null) {
				startMediaSyncTimer();
			}
			
			mPlayerView = playerView;
			mCurrentSyncBlock = null;
			mSyncPaused = false;
		}
	}
	
	protected void syncMediaForDisplayUnit(DisplayUnit dataUnit, PapyrusObjectView playerView) {
		// Requires mMediaSyncher to be set. The player is reloaded with the full media only when
		// its current media name differs, so stepping between blocks of one file just seeks; then
		// it seeks to the unit's begin time and plays.
		String mediaName = getMediaNameForDisplayUnit(dataUnit, playerView);
		
		if (mediaName != null) {
			long beginTime = getTimeIntervalForDisplayUnit(dataUnit, "begin-time");
			
			mMediaSyncher.setTimeForMediaName(beginTime, mediaName);
			
			if (!mediaName.equals(getMediaNameForPlayerView(playerView))) {
				setMediaNamedForPlayerView(mediaName, BKMediaTime.getFullTime(), playerView);
			}
			
			seekToMediaForPlayerView(beginTime, playerView);
			playMediaForPlayerView(playerView);
		}
	}
	
	protected void updateMediaSyncBlock() {
		// Runs on each sync tick. When the syncher's block differs from last tick's, or playback
		// has left it, the block that just ended is handled unless a finish pause already fired:
		// repeating (the flag or the unit's "repeats") seeks back to its begin time; otherwise
		// "pauses-when-finished" pauses the player, fires the unit's paused action and script, and
		// sets mSyncPaused.
		PapyrusMediaSyncBlock syncBlock = mMediaSyncher.getCurrentBlock();
		long progressTime = getCurrentTimeForPlayerView(mPlayerView);
		
		if (
			(syncBlock != mCurrentSyncBlock) ||
			(syncBlock == null || !syncBlock.containsTime(progressTime))) {
			
			if (mCurrentSyncBlock != null && !mSyncPaused) {
				DisplayUnit currentDisplayUnit = null;
				
				if (mCurrentIndex != BaseKit.NotFound) {
					currentDisplayUnit = getDisplayUnitAtIndex(mCurrentIndex);
				}
				
				boolean repeats = (currentDisplayUnit != null ? BKHashMap.getBoolForKey(currentDisplayUnit.getDataDict(), "repeats", false) : false);
				
				if (mRepeatsCurrent || repeats) {
					seekToMediaForPlayerView(mCurrentSyncBlock.getBeginTime(), mPlayerView);
					
				} else if (currentDisplayUnit != null) {
					boolean pausesWhenFinished = BKHashMap.getBoolForKey(currentDisplayUnit.getDataDict(), "pauses-when-finished");
					
					if (pausesWhenFinished) {
						pauseMediaForPlayerView(mPlayerView);
						
						performActionWhenPausedForDisplayUnit(currentDisplayUnit);
						performScriptWhenPausedForDisplayUnit(currentDisplayUnit);
						
						mSyncPaused = true;
					}
				}
			}
		}
		
		// The second phase is skipped while the repeat flag is on with a known block, keeping
		// block and index after the seek-back, and while the player is paused, so a finish pause
		// keeps its block.
		if (mCurrentSyncBlock != null && mRepeatsCurrent) {
			// ignore
		} else if (isMediaPausedForPlayerView(mPlayerView)) {
			// ignore
		} else {
			// When the playback time falls outside the current block, the syncher is re-pointed at
			// progressTime; the media name is the current block's, except when there is none or it
			// is the last block, where the last block's media is used. The block is then read
			// again.
			if (syncBlock == null || !syncBlock.containsTime(progressTime)) {
				PapyrusMediaSyncBlock lastSyncBlock = mMediaSyncher.getLastBlock();
				String mediaName = lastSyncBlock.getMediaName();
				
				if (syncBlock != null && syncBlock != mMediaSyncher.getLastBlock()) {
					mediaName = syncBlock.getMediaName();
				}
				
				mMediaSyncher.setTimeForMediaName(progressTime, mediaName);
				
				syncBlock = mMediaSyncher.getCurrentBlock();
			}
			
			// A new block means the selection follows playback. The index is that of the display
			// unit the block was built from, found by the block's identifier.
			if (syncBlock != mCurrentSyncBlock) {
				mCurrentIndex = (syncBlock != null) ? getIndexOfCellForIdentifier(syncBlock.getIdentifier()) : BaseKit.NotFound;
				
				updateSlaveCellsWithDisplayUnitAtIndex(mCurrentIndex);

				if (autofocus()) {
					scrollToFocusedCell();
				}
				
				updateStatus();
				
				// A new block clears mSyncPaused so its own finish can pause again.
				mSyncPaused = false;
			}
			
			// Remembered for the next tick's change test.
			mCurrentSyncBlock = syncBlock;
		}
	}
	
	protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithPlayerView(PapyrusObjectView playerView) {
		// One block per display unit whose media name resolves for this player, in display order;
		// units without a name are skipped, so block positions need not match unit indices, which
		// is why blocks carry the unit's identifier.
		ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<PapyrusMediaSyncBlock>();
		for (int i = 0; i < getNumberOfDisplayUnits(); i++) {
			DisplayUnit dataUnit = getDisplayUnitAtIndex(i);
			PapyrusMediaSyncBlock syncBlock = getMediaSyncBlockForDisplayUnit(dataUnit, playerView);
			if (syncBlock != null) {
				syncBlocks.add(syncBlock);
			}
		}
		return syncBlocks;
	}
	
	protected PapyrusMediaSyncBlock getMediaSyncBlockForDisplayUnit(DisplayUnit dataUnit, PapyrusObjectView playerView) {
		// Returns null when no media name resolves; otherwise the block spans the unit's begin and
		// end times.
		PapyrusMediaSyncBlock syncBlock = null;
		
		String mediaName = getMediaNameForDisplayUnit(dataUnit, playerView);
		if (mediaName != null) {
			syncBlock = new PapyrusMediaSyncBlock();
			syncBlock.setIdentifier(dataUnit.getIdentifier());
			syncBlock.setMediaName(mediaName);
			syncBlock.setBeginTime(getTimeIntervalForDisplayUnit(dataUnit, "begin-time"));
			syncBlock.setEndTime(getTimeIntervalForDisplayUnit(dataUnit, "end-time"));
		}
		
		return syncBlock;
	}
	
	protected PapyrusObjectView getPlayerViewForParams(PapyrusActionParams params) {
		// A "player" identifier in params is looked up through the delegate; without one the last
		// used player is reused, which is null before any media action has stored one.
		String playerID = params.valueForProperty("player", null);
		return (playerID != null) ? getDelegate().objectViewGetObjectViewForIdentifier(this, playerID) : mPlayerView;
	}
	
	protected String getMediaNameForDisplayUnit(DisplayUnit dataUnit, PapyrusObjectView playerView) {
		// Resolution depends on player class: vendor players use "video-id", web players "url",
		// plain video views "filename" then "url"; each falls back to the media the player already
		// holds. Any other class yields null, which makes play, load, sync and block building skip
		// the unit.
		String mediaName = null;
		if (playerView instanceof PapyrusVendorVideoView) {
			PapyrusVendorVideoView videoPlayer = (PapyrusVendorVideoView) playerView;
			mediaName = BKHashMap.getStringForKey(dataUnit.getDataDict(), "video-id");
			if (mediaName == null) {
				mediaName = videoPlayer.getVideoID();
			}
			
		} else if (playerView instanceof PapyrusWebVideoView) {
			PapyrusWebVideoView videoPlayer = (PapyrusWebVideoView) playerView;
			mediaName = BKHashMap.getStringForKey(dataUnit.getDataDict(), "url");
			if (mediaName == null) {
				mediaName = videoPlayer.getUrl().toString();
			}
			
		} else if (playerView instanceof PapyrusVideoView) {
			PapyrusVideoView videoPlayer = (PapyrusVideoView) playerView;
			mediaName = BKHashMap.getStringForKey(dataUnit.getDataDict(), "filename");
			if (mediaName == null) {
				mediaName = BKHashMap.getStringForKey(dataUnit.getDataDict(), "url");
			}
			if (mediaName == null) {
				mediaName = videoPlayer.getUrl().toString();
			}
		}
		return mediaName;
	}
	
	protected void setMediaNamedForPlayerView(String mediaName, BKMediaTime mediaTime, PapyrusObjectView playerView) {
		// Vendor players take the name as an ID; the other two classes parse it as a Uri. Views of
		// other classes are left untouched.
		if (playerView instanceof PapyrusVendorVideoView) {
			PapyrusVendorVideoView videoView = (PapyrusVendorVideoView) playerView;
			videoView.setVideoID(mediaName, mediaTime);
			
		} else if (playerView instanceof PapyrusWebVideoView) {
			PapyrusWebVideoView videoView = (PapyrusWebVideoView) playerView;
			Uri url = Uri.parse(mediaName);
			if (url != null) videoView.setUrl(url, mediaTime);
			
		} else if (playerView instanceof PapyrusVideoView) {
			PapyrusVideoView videoView = (PapyrusVideoView) playerView;
			Uri url = Uri.parse(mediaName);
			if (url != null) videoView.setUrl(url, mediaTime);
		}
	}
	
	protected String getMediaNameForPlayerView(PapyrusObjectView playerView) {
		// Read back for comparison in the unit-level sync method; null for unsupported classes.
		String mediaName = null;
		if (playerView instanceof PapyrusVendorVideoView) {
			PapyrusVendorVideoView videoView = (PapyrusVendorVideoView) playerView;
			mediaName = videoView.getVideoID();
			
		} else if (playerView instanceof PapyrusWebVideoView) {
			PapyrusWebVideoView videoView = (PapyrusWebVideoView) playerView;
			mediaName = videoView.getUrl().toString();
			
		} else if (playerView instanceof PapyrusVideoView) {
			PapyrusVideoView videoView = (PapyrusVideoView) playerView;
			mediaName = videoView.getUrl().toString();
		}
		return mediaName;
	}
	
	protected void playMediaForPlayerView(PapyrusObjectView playerView) {
		// These helpers act only on PapyrusVideoObjectView; any other view is a no-op, reads as
		// not playing, not paused and not stopped, and has time and duration 0.
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			videoView.play();
		}
	}
	
	protected void pauseMediaForPlayerView(PapyrusObjectView playerView) {
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			videoView.pause();
		}
	}
	
	protected void seekToMediaForPlayerView(long time, PapyrusObjectView playerView) {
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			videoView.seekTo(time);
		}
	}
	
	protected boolean isMediaPlayingForPlayerView(PapyrusObjectView playerView) {
		boolean playing = false;
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			playing = videoView.isPlaying();
		}
		return playing;
	}
	
	protected boolean isMediaPausedForPlayerView(PapyrusObjectView playerView) {
		boolean paused = false;
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			paused = videoView.isPaused();
		}
		return paused;
	}
	
	protected boolean isMediaStoppedForPlayerView(PapyrusObjectView playerView) {
		boolean stopped = false;
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			stopped = videoView.isStopped();
		}
		return stopped;
	}
	
	protected long getCurrentTimeForPlayerView(PapyrusObjectView playerView) {
		long currentTime = 0;
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			currentTime = videoView.getCurrentTime();
		}
		return currentTime;
	}
	
	protected long getDurationForPlayerView(PapyrusObjectView playerView) {
		long duration = 0;
		if (playerView instanceof PapyrusVideoObjectView) {
			PapyrusVideoObjectView videoView = (PapyrusVideoObjectView) playerView;
			duration = videoView.getDuration();
		}
		return duration;
	}
	
	protected void startMediaSyncTimer() {
		// Ticks arrive through a Handler on the main looper, so handleMediaSyncTimer runs on the
		// main thread alongside the actions that change the same fields.
		mMediaSyncTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (mMediaSyncTimer != null) {
					handleMediaSyncTimer();
				}
			}
		});
	}
	
	protected void stopMediaSyncTimer() {
		// Expects a running timer; callers check for null first.
		mMediaSyncTimer.cancel();
		mMediaSyncTimer = null;
	}
	
	protected void handleMediaSyncTimer() {
		updateMediaSyncBlock();
	}
	
	protected void startUpdateTimer() {
		// Same main-looper delivery and interval as the sync timer; each tick redraws all
		// controls.
		mUpdateTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (mUpdateTimer != null) {
					handleUpdateTimer();
				}
			}
		});
	}
	
	protected void stopUpdateTimer() {
		mUpdateTimer.cancel();
		mUpdateTimer = null;
	}
	
	protected void handleUpdateTimer() {
		updateControls();
	}
	
	protected int getIndexOfCurrentMedia() {
		// Falls back from the current index to the focused cell, then to 0 when any unit exists.
		// Example: no selection, no focus and 5 units give 0; an empty list gives NotFound.
		int index = BaseKit.NotFound;
		if (mCurrentIndex != BaseKit.NotFound) {
			index = mCurrentIndex;
		} else {
			index = getIndexOfFocusedCell();
			if (index == BaseKit.NotFound) {
				index = (getNumberOfDisplayUnits() > 0) ? 0 : BaseKit.NotFound;
			}
		}
		return index;
	}
	
	protected int getIndexOfNextMedia() {
		// With 4 units and current 3, the result is 0 when looping, else NotFound; current 1 gives
		// 2.
		int index = BaseKit.NotFound;
		if (mCurrentIndex == getIndexOfLastMedia()) {
			if (mLoop) {
				index = 0;
			}
		} else if (mCurrentIndex != BaseKit.NotFound) {
			index = mCurrentIndex + 1;
		}
		return index;
	}
	
	protected int getIndexOfPrevMedia() {
		// At 0 it wraps to the last index only when looping; above 0 it steps back one, e.g. 2
		// gives 1.
		int index = BaseKit.NotFound;
		if (mCurrentIndex == 0) {
			if (mLoop) {
				index = getIndexOfLastMedia();
			}
		} else if (mCurrentIndex != BaseKit.NotFound) {
			index = mCurrentIndex - 1;
		}			
		return index;
	}
	
	protected int getIndexOfLastMedia() {
		int numMedia = getNumberOfDisplayUnits();
		// An empty list gives 0, the same as a one-unit list.
		return (numMedia == 0) ? 0 : numMedia - 1;
	}
	
	private void performActionWhenPausedForDisplayUnit(DisplayUnit dataUnit) {
		// Keys come from the unit's own data: "action-when-paused" and the "params-when-paused"
		// template filled from the unit. Params targeted at this view are handled by calling
		// performAction directly; others are fired outward.
		String action = BKHashMap.getStringForKey(dataUnit.getDataDict(), "action-when-paused");
		
		if (action != null) {
			HashMap<String,Object> tmplParams = BKHashMap.getParamsForKey(dataUnit.getDataDict(), "params-when-paused");
			HashMap<String,Object> dataParams = getDataDictForActionParams(tmplParams, dataUnit);
			
			PapyrusDataActionParams actionParams = new PapyrusDataActionParams(dataParams);
			
			if (isOwnerTargetedForParams(actionParams)) {
				performAction(action, actionParams);
			} else {
				didFireAction(action, actionParams);
			}
		}
	}
	
	private void performScriptWhenPausedForDisplayUnit(DisplayUnit dataUnit) {
		// The script runs with no form when "form-when-paused" is absent; when present it runs
		// only if the form validates, and receives that form's data.
		String script = BKHashMap.getStringForKey(dataUnit.getDataDict(), "script-when-paused");
		
		if (script != null) {
			String formId = BKHashMap.getStringForKey(dataUnit.getDataDict(), "form-when-paused");
			if (formId == null || validateFormDataForIdentifier(formId)) {
				HashMap<String,Object> form = (formId != null) ? getFormDataForIdentifier(formId) : null;
				performScript(script, form);
			}
		}
	}
	
	private void performActionWhenReachWithPosition(String position) {
		// Position-specific keys win: for "last" it reads "action-when-reach@last", falling back
		// to "action-when-reach"; params fall back the same way when the specific map is null or
		// empty. Unlike the paused action, this always fires outward.
		String actionKey = String.format("action-when-reach@%s", position);
		
		String action = valueForProperty(actionKey, null);
		if (action == null) {
			action = valueForProperty("action-when-reach", null);
		}
		
		if (action != null) {
			String paramsKey = String.format("params-when-reach@%s", position);
			
			HashMap<String,Object> tmplParams = paramsForProperty(paramsKey);
			if (tmplParams == null || tmplParams.size() == 0) {
				tmplParams = paramsForProperty("params-when-reach");
			}
			
			PapyrusDataActionParams actionParams = new PapyrusDataActionParams(tmplParams);
			
			didFireAction(action, actionParams);
		}
	}
	
	private void performScriptWhenReachWithPosition(String position) {
		// Script and form keys each fall back from the "@position" key to the plain key
		// independently, so a position-specific script can use the generic form.
		String scriptKey = String.format("script-when-reach@%s", position);
		
		String script = valueForProperty(scriptKey, null);
		if (script == null) {
			script = valueForProperty("script-when-reach", null);
		}

		if (script != null) {
			String formKey = String.format("form-when-reach@%s", position);
			
			String formId = valueForProperty(formKey, null);
			if (formId == null) {
				formId = valueForProperty("form-when-reach", null);
			}
			
			if (formId == null || validateFormDataForIdentifier(formId)) {
				HashMap<String,Object> form = (formId != null) ? getFormDataForIdentifier(formId) : null;
				performScript(script, form);
			}
		}
	}
}
