/*
 * Shows a book's audio marks in a one-section table that can be sorted in book order or newest
 * first, and closes on its close button or on a tap outside the content area. The subviews are
 * either built in code (onCreateView with no attributes) or found by tag after XML inflation
 * (onInflateView), and initSubviews then sets localized titles and hides the sort menu. Callers
 * set the book, theme and orientation; reloadMarks filters the book's marks down to audio marks,
 * may sort them, stores them in mMarks and reloads the table, which uses that list as its data
 * source. User choices are reported through Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKTabMenuView;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusAudioMarksView extends BKView
		implements BKTableView.DataSource, BKTableView.Delegate, BKTabMenuView.Delegate, GestureRecognizer.Delegate {

	/**
	 * Inflates the whole book-view layout for the device class and returns the first direct child
	 * that is a PapyrusAudioMarksView, or null if none is at the top level; deeper descendants are
	 * not searched.
	 */
	public static PapyrusAudioMarksView loadFromXml() {
		BKView bookView;
		if (BaseKit.isTablet()) {
			bookView = (BKView) BaseKit.loadFromXml("bookview_controller_tablet");
		} else {
			bookView = (BKView) BaseKit.loadFromXml("bookview_controller_phone");
		}

		for (int i = 0; i < bookView.getChildCount(); i++) {
			View child = bookView.getChildAt(i);
			if (child instanceof PapyrusAudioMarksView) {
				return (PapyrusAudioMarksView) child;
			}
		}

		return null;
	}

	public PapyrusAudioMarksView(Context context) {
		super(context);
	}

	public PapyrusAudioMarksView(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusAudioMarksView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PapyrusAudioMarksView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// *** Views
	protected View mContentView;
	protected View mTitleBar;
	protected BKLabel mTitleLabel;
	protected BKButton mCloseButton;
	protected BKButton mSortButton;
	protected BKTabMenuView mSortMenu;
	protected BKTableView mMarksTable;

	// *** Properties
	protected PapyrusBook mBook;
	protected String mEpisode;
	protected Delegate mDelegate;
	private String mTheme;
	private PapyrusBook.Orientation mOrientation;
	/**
	 * Set to BOOK in initAttributes and later set from the sort menu index, used as the enum
	 * ordinal.
	 */
	private PapyrusMarksView.PapyrusMarksSortType mSortType;
	/**
	 * The list the table reads from; it is null until reloadMarks first runs, and until then the
	 * table reports zero rows.
	 */
	private ArrayList<PapyrusAudioMark> mMarks;

	// *** Delegate
	public interface Delegate {
		public void audioMarksViewDidRequestToClose(PapyrusAudioMarksView view);
		public void audioMarksViewDidSelectItemForLocationWithTime
			(PapyrusAudioMarksView view, long location, long time);
		public void audioMarksViewDidDeleteMark(PapyrusAudioMarksView view, PapyrusAudioMark mark);
	}

	// *** UI Initialization
	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);

		// Only the code-built path creates subviews here; an inflated view has non-null attrs and
		// gets the same fields by tag in onInflateView.
		if (null == attrs) {
			mContentView = new View(getContext());
			mTitleBar = new View(getContext());
			mTitleLabel = new BKLabel(getContext());
			mCloseButton = new BKButton(getContext());
			mSortButton = new BKButton(getContext());
			mSortMenu = new BKTabMenuView(getContext());
			mMarksTable = new BKTableView(getContext());

			BKButton sortMenuButton = new BKButton(getContext());
			// initSubviews reads buttons 0 and 1 from this menu, so it must hold two entries.
			mSortMenu.setButtons(BKArrayList.getArrayWithObjectForCount(sortMenuButton, 2));
			mSortMenu.setDelegate(this);

			mMarksTable.setDelegate(this);
			mMarksTable.setDataSource(this);
		}
	}

	@Override
	protected void onInflateView() {
		super.onInflateView();

		mContentView = findViewWithTag("contentView", View.class);
		mTitleBar = findViewWithTag("titleBar", View.class);
		mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
		mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
		mSortButton = (BKButton) findViewWithTag("sortButton", BKButton.class);
		mSortMenu = (BKTabMenuView) findViewWithTag("sortMenu", BKTabMenuView.class);
		mMarksTable = (BKTableView) findViewWithTag("marksTable", BKTableView.class);

		// Button order matters: index 0 gets the contents-order title and index 1 the recent
		// title, and the selected index becomes the sort type's ordinal.
		mSortMenu.setButtons(BKArrayList.getArrayWithObjects((BKButton) mSortMenu.findViewWithTag("bookButton", BKButton.class), (BKButton) mSortMenu.findViewWithTag("recentButton", BKButton.class)));
		// Each button's press goes to the menu's own menuButtonPressed action, not to this view.
		for (BKButton button : mSortMenu.getButtons()) button.addTargetWithAction(mSortMenu, "menuButtonPressed");

		// *** Delegates
		mSortMenu.setDelegate(this);
		mMarksTable.setDelegate(this);
		mMarksTable.setDataSource(this);

		// *** Action mapping
		mSortButton.addTargetWithAction(this, "sortButtonPressed");
		mCloseButton.addTargetWithAction(this, "closeButtonPressed");
	}

	@Override
	protected void initAttributes() {
		super.initAttributes();
		// Starts in book order, which matches the state-0 title given to the sort button in
		// initSubviews.
		mSortType = PapyrusMarksView.PapyrusMarksSortType.BOOK;
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_note,"노트"));
		mTitleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", mTitleLabel.getFont()));

		BKButton contentsButton = mSortMenu.getButtons().get(0);
		contentsButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents,"차례순"), 0);
		contentsButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", contentsButton.getTitleFont()));

		BKButton recentButton = mSortMenu.getButtons().get(1);
		recentButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent,"최신순"), 0);
		recentButton.setTitleFont(BKResources.getLocalizedFont("MarksView", "MenuButton", recentButton.getTitleFont()));

		// Two titles are registered on the sort button, under state 0 and state 4; the button is
		// marked selected whenever a menu index other than 0 is chosen.
		mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_contents,"차례순"), 0);
		mSortButton.setTitle(BKResources.getLocalizedString(R.string.label_sort_recent,"최신순"), 4);

		// Starts hidden without animation, so the sort button is opaque and the menu has alpha 0.
		setSortMenuVisible(false, false);
		initTapRecognizer();
	}

	@Override
	public void layoutSubviews() {
		super.layoutSubviews();

		// Each layout pass hides the menu again, so an open menu collapses whenever the view is
		// laid out.
		setSortMenuVisible(false, false);
	}

	/**
	 * A single-tap recognizer on the whole view; touches are filtered in
	 * gestureRecognizerShouldReceiveTouch and handled in didTapWithGestureRecognizer.
	 */
	public void initTapRecognizer() {
		TapGestureRecognizer recognizer = new TapGestureRecognizer();
		recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		recognizer.setDelegate(this);
		recognizer.setNumberOfTapsRequired(1);
		addGestureRecognizer(recognizer);
	}

	// *** Properties
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public Delegate getDelegate() {
		return mDelegate;
	}

	/**
	 * Both this setter and setTheme reapply the theme with the other field's current value, which
	 * may still be null.
	 */
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		applyTheme(mTheme, mOrientation);
	}

	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	/**
	 * The book must be non-null. If initSubviews runs after this, its note title replaces the
	 * bookmark title set here for comics.
	 */
	public void setBook(PapyrusBook book) {
		mBook = book;
		if (mBook.isComic()) {
			mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark,"책갈피"));
		}
	}

	public void setEpisode(String episode) {
		mEpisode = episode;
	}

	/**
	 * Book order keeps the order of mBook.getMarks(). In RECENT order, marks marked at t1 < t2 <
	 * t3 come out as t3, t2, t1.
	 */
	public void reloadMarks() {
		ArrayList marks;

		marks = getAudioMarks();
		if (mSortType == PapyrusMarksView.PapyrusMarksSortType.RECENT) {
			// Newest marks first
			marks = BKArrayList.getSortedArray(marks, new Comparator<PapyrusMark>() {
				@Override
				public int compare(PapyrusMark leftMark, PapyrusMark rightMark) {
					// The arguments are swapped relative to the usual comparison, which gives
					// descending marked time.
					return rightMark.getMarkedTime().compareTo(leftMark.getMarkedTime());
				}
			});
		}
		// The result is copied into a new list, so the table is unaffected by changes to the
		// book's marks until the next reload.
		mMarks = new ArrayList<PapyrusAudioMark>(marks);

		mMarksTable.reloadData();
	}

	// *** Implementation
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		int labelColor, menuColor;

		labelColor = themeData.getLabelColorForTheme(0, theme);
		mTitleLabel.setTextColor(labelColor);

		menuColor = themeData.getMenuColorForTheme(0, theme);
		mContentView.setBackgroundColor(menuColor);

		menuColor = themeData.getMenuColorForTheme(1, theme);
		mTitleBar.setBackgroundColor(menuColor);

		menuColor = themeData.getMenuColorForTheme(1, theme);
		mSortMenu.setBackgroundColor(menuColor);

		// Each menu button gets label color 2 for state 0 and label color 1 for states 1 and 5;
		// the sort button below uses the same scheme and also sets state 4.
		for (BKButton button : mSortMenu.getButtons()) {
			labelColor = themeData.getLabelColorForTheme(2, theme);
			button.setTitleColor(labelColor, 0);

			labelColor = themeData.getLabelColorForTheme(1, theme);
			button.setTitleColor(labelColor, 1);
			button.setTitleColor(labelColor, 5);
		}

		labelColor = themeData.getLabelColorForTheme(2, theme);
		mSortButton.setTitleColor(labelColor, 0);
		mSortButton.setTitleColor(labelColor, 4);

		labelColor = themeData.getLabelColorForTheme(1, theme);
		mSortButton.setTitleColor(labelColor, 1);
		mSortButton.setTitleColor(labelColor, 5);

		Drawable image = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
		mCloseButton.setImageDrawable(image, 0);

		// The table is reloaded because tableViewGetCellForRowAtIndexPath passes mTheme and
		// mOrientation to each cell, so visible cells pick up the new values.
		mMarksTable.reloadData();
	}

	/**
	 * Needs mBook to be set. It keeps only marks that are PapyrusAudioMark instances, in the
	 * book's order, and returns them in a new list.
	 */
	public ArrayList<PapyrusAudioMark> getAudioMarks() {
		ArrayList<PapyrusAudioMark> audioMarks = new ArrayList<PapyrusAudioMark>();

		for (PapyrusMark m : mBook.getMarks()) {
			if (m instanceof PapyrusAudioMark) {
				audioMarks.add((PapyrusAudioMark) m);
			}
		}

		return new ArrayList<PapyrusAudioMark>(audioMarks);
	}

	public String getTitleForMark(PapyrusMark mark) {
		String title = null;
		int pageIndex = 0;
		pageIndex = mBook.getPageIndexForLocation(mark.getLocation());
		// A location that maps to no page gives an empty title rather than null.
		if (pageIndex != BaseKit.NotFound) {
			title = mBook.getTitleForPageAtIndex(pageIndex);
		} else {
			title = "";
		}
		return title;
	}

	/**
	 * Renders an image one dp wide and as tall as the button, transparent except for a gray strip
	 * 2dp tall along its bottom edge.
	 */
	private Drawable getSelectedImageForModeButton(BKButton button) {
		BKView indicator = new BKView(getContext(), new Rect(0, 0, 0, 0));
		BKView innerIndicator = new BKView(getContext(), new Rect(0, 0, 0, 0));
		float menuHeight = button.getBounds().height;

		indicator.setFrame(new Rect(0, 0, DisplayUtils.DP2PX(1), menuHeight));
		indicator.setBackgroundColor(Color.TRANSPARENT);

		// For a 48px-tall button, the strip starts at 48 minus 2dp and runs to the bottom edge.
		innerIndicator.setFrame(new Rect(0, menuHeight - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
		innerIndicator.setBackgroundColor(Color.argb(255, 115, 115, 115));

		indicator.addView(innerIndicator);

		return ImageUtils.getImageWithView(indicator);
	}

	private PapyrusAudioMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
		PapyrusAudioMarkTableViewCell cell;

		cell = PapyrusAudioMarkTableViewCell.loadFromXmlWithReuseIdentifier(reuseIdentifier);

		cell.setBackgroundColor(Color.TRANSPARENT);

		return cell;
	}

	/**
	 * Each sort type has its own reuse identifier, so cells laid out for one order are never
	 * dequeued for the other, and row height is looked up by the same key.
	 */
	private String getReuseIdentifierForSortType(PapyrusMarksView.PapyrusMarksSortType sortType) {
		return sortType == PapyrusMarksView.PapyrusMarksSortType.BOOK ?
				"PapyrusAudioMarkTableViewCell-Book" :
					"PapyrusAudioMarkTableViewCell-Recent";
	}

	/**
	 * Does nothing when the menu is already in the requested state. Otherwise it cross-fades the
	 * menu and the sort button, over 300 ms when animated, so exactly one of them is opaque.
	 */
	private void setSortMenuVisible(final boolean visible, final boolean animated) {
		if (isSortMenuVisible() != visible) {
			if (animated) {
				BKAnimator.animateWithDuration(300, new Runnable() {
					@Override
					public void run() {
						mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
						mSortButton.setAlpha(!visible ? 1.0f : 0.0f);
					}
				});
			} else {
				mSortMenu.setAlpha(visible ? 1.0f : 0.0f);
				mSortButton.setAlpha(!visible ? 1.0f : 0.0f);
			}
		}
	}

	private boolean isSortMenuVisible() {
		// Visibility is read from alpha, so any alpha above zero counts as shown.
		return mSortMenu.getAlpha() > 0;
	}

	// *** Actions
	public void sortButtonPressed(View sender) {
		setSortMenuVisible(true, true);
	}

	public void closeButtonPressed(View sender) {
		// No null check here, so a delegate must be set before the close button can be pressed.
		mDelegate.audioMarksViewDidRequestToClose(this);
	}

	// *** BKTableView.DataSource
	@Override
	public int getNumberOfSectionsInTableView(BKTableView tableView) {
		return 1;
	}

	@Override
	public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
		return (mMarks != null ? mMarks.size() : 0);
	}

	@Override
	public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
		return null;
	}

	@Override
	public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, final BKTableView.IndexPath indexPath) {
		PapyrusAudioMarkTableViewCell markCell;

		// *** Dequeue or create a cell of the appropriate type.
		String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
		markCell = (PapyrusAudioMarkTableViewCell) tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
		if (null == markCell) {
			markCell = createMarkCellWithReuseIdentifier(reuseIdentifier);
		}

		// *** Set up the cell.
		markCell.setTheme(mTheme);
		markCell.setOrientation(mOrientation);
		markCell.setBook(mBook);
		// A single section means the row indexes mMarks directly.
		markCell.setMark(mMarks.get(indexPath.row));

		return markCell;
	}

	@Override
	public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
		String reuseIdentifier = getReuseIdentifierForSortType(mSortType);
		// Every row in a sort order has the same height, looked up by that order's reuse
		// identifier.
		return PapyrusAudioMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(reuseIdentifier);
	}

	@Override
	public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
		return 0;
	}

	// *** BKTableView.Delegate
	@Override
	public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
		// The mark is read from the cell currently shown for this row, and the row is deselected
		// with animation before the delegate is told.
		PapyrusAudioMarkTableViewCell markCell = (PapyrusAudioMarkTableViewCell) tableView.getCellForRowAtIndexPath(indexPath);
		tableView.deselectRowAtIndexPath(indexPath, true);

		mDelegate.audioMarksViewDidSelectItemForLocationWithTime
			(this, markCell.getMark().getLocation(), markCell.getMark().getTime());
	}

	// *** BKScrollViewBase.Delegate
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) { }

	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) { }

	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) { }

	@Override
	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) { }

	@Override
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) { }

	@Override
	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) { }

	@Override
	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}

	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) { }

	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) { }

	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) { }

	// *** BKTabMenuView.Delegate
	@Override
	public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index) {
		if (tabMenuView == mSortMenu) {
			mSortButton.setSelected(index != 0);
			// The index is used as the enum ordinal, so the menu's button order must match the
			// constant order of PapyrusMarksSortType; choosing index 1 selects the sort button and
			// sets the second constant.
			mSortType = PapyrusMarksView.PapyrusMarksSortType.values()[index];

			// The menu fades out, then the marks are re-sorted and the table reloaded under the
			// new type.
			setSortMenuVisible(false, true);
			reloadMarks();
		}
	}

	// *** GestureRecognizer.Delegate
	@Override
	public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
		// Touches with a pointer index above 0 that land inside the content view are refused;
		// touches with index 0 are always accepted.
		if (touch.getActionIndex() > 0) {
			Point location = BKView.getLocationInView(touch, mContentView);
			if (BKView.getBounds(mContentView).contains(location)) {
				return false;
			}
		}
		return true;
	}

	public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
		Point location = gestureRecognizer.getLocationInView(mContentView);
		// A tap outside the content panel asks the delegate to close the view; a tap inside does
		// nothing here.
		if (!BKView.getBounds(mContentView).contains(location)) {
			mDelegate.audioMarksViewDidRequestToClose(this);
		}
	}

	// *** Memory management
	@Override
	public void release() {
		super.release();
	}

}
