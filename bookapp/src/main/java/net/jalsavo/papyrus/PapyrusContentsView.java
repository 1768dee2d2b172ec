package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKButton;
import net.jalsavo.papyrus.basekit.BKLabel;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKTableView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKViewBase;
import net.jalsavo.papyrus.basekit.BKViewController;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

/**
 * @brief A content view.
 */
public class PapyrusContentsView extends BKView 
	implements 
		PapyrusSbmlView.Delegate,
		BKTableView.DataSource,
		BKTableView.Delegate,
		GestureRecognizer.Delegate
	{

	protected Delegate mDelegate; // (assign)
	protected PapyrusBook mBook; // (assign)
	protected String mEpisode; // Book episode.

	// Views
	protected View mContentView;
	protected View mTitleBar;
	protected BKLabel mTitleLabel;
	protected BKButton mCloseButton;
	protected BKTableView mContentsTable;
	
	// Contents table data
	protected ArrayList<PapyrusTocSection> mTocSections;

	// Current theme.
	protected String mTheme;
	protected PapyrusBook.Orientation mOrientation;
	
	static HashMap<String,Float> contentOffsets = null;

	/**
	 * @brief Delegate
	 */
	public static interface Delegate {

		// --------------------------------
		// Delegate methods
		// --------------------------------

		/**
		 * contentsViewDidSelectItemOfLocation
		 * @param contentsView
		 * @param location
		 */
		public void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location);

		/**
		 * contentsViewDidRequestToClose
		 * @param contentsView
		 */
		public void contentsViewDidRequestToClose(PapyrusContentsView contentsView);
		
	}

	/**
	 * loadFromXml
	 * @return PapyrusContentsView
	 */
	public static PapyrusContentsView loadFromXml() {
		PapyrusBookViewController bookViewController = new PapyrusBookViewController();
		for (int i = 0; i < bookViewController.getView().getChildCount(); i++) {
			View object = bookViewController.getView().getChildAt(i);
			if (object instanceof PapyrusContentsView) {
				return (PapyrusContentsView) object;
			}
		}
		return null;
	}	
	
	/**
	 * @brief Init
	 */
	public PapyrusContentsView(Context context) {
		super(context);
	}
	
	/**
	 * @brief Init
	 */
	public PapyrusContentsView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * @brief Init
	 */
	public PapyrusContentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @brief Init
	 */
	public PapyrusContentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * @brief onCreateView
	 * @param attrs AttributeSet
	 */
	@Override
	protected void onCreateView(AttributeSet attrs) {
		super.onCreateView(attrs);	
		if (attrs == null) {
			mContentView = new View(getContext());
			mTitleBar = new View(getContext());
			mTitleLabel = new BKLabel(getContext());
			mCloseButton = new BKButton(getContext());
			mContentsTable = new BKTableView(getContext());

			mContentsTable.setDelegate(this);
			mContentsTable.setDataSource(this);
		}
	}
	
	/**
	 * @brief onInflateView
	 */
	@Override
	protected void onInflateView() {
		super.onInflateView();
		
		mContentView = findViewWithTag("contentView", View.class);
		mTitleBar = findViewWithTag("titleBar", View.class);
		mTitleLabel = (BKLabel) findViewWithTag("titleLabel", BKLabel.class);
		mCloseButton = (BKButton) findViewWithTag("closeButton", BKButton.class);
		mContentsTable = (BKTableView) findViewWithTag("contentsTable", BKTableView.class);
		
		mContentsTable.setDelegate(this);
		mContentsTable.setDataSource(this);

		mCloseButton.addTargetWithAction(this, "closeButtonPressed");
	}

	/**
	 * @brief initSubviews
	 */
	@Override
	public void initSubviews() {
		super.initSubviews();

		mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_contents, "차례"));
		mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView", "TitleLabel", mTitleLabel.getFont()));
		
		initTapRecognizer();
	}
	
	/**
	 * @brief initTapRecognizer
	 */
	private void initTapRecognizer() {
		TapGestureRecognizer tapRecognizer = new TapGestureRecognizer();
		tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		tapRecognizer.setDelegate(this);
		tapRecognizer.setNumberOfTapsRequired(1);
		addGestureRecognizer(tapRecognizer);
	}

	/**
	 * @brief setDelegate
	 * @param delegate
	 */
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * @brief setBook
	 * @param book
	 */
	public void setBook(PapyrusBook book) {
		mBook = book;
	}
	public PapyrusBook getBook() {
		return mBook;
	}
	
	/**
	 * @brief setEpisode
	 * @param episode
	 */
	public void setEpisode(String episode) {
		mEpisode = episode;
	}
	public String getEpisode() {
		return mEpisode;
	}

	/**
	 * @brief setContentView
	 * @param contentView
	 */
	public void setContentView(View contentView) {
		mContentView = contentView;
	}
	public View getContentView() {
		return mContentView;
	}

	/**
	 * @brief setTitleBar
	 * @param titleBar
	 */
	public void setTitleBar(View titleBar) {
		mTitleBar = titleBar;
	}
	public View getTitleBar() {
		return mTitleBar;
	}

	/**
	 * @brief setTitleLabel
	 * @param titleLabel
	 */
	public void setTitleLabel(BKLabel titleLabel) {
		mTitleLabel = titleLabel;
	}
	public BKLabel getTitleLabel() {
		return mTitleLabel;
	}

	/**
	 * @brief setCloseButton
	 * @param closeButton
	 */
	public void setCloseButton(BKButton closeButton) {
		mCloseButton = closeButton;
	}
	public BKButton getCloseButton() {
		return mCloseButton;
	}

	/**
	 * @brief setContentsTable
	 * @param contentsTable
	 */
	public void setContentsTable(BKTableView contentsTable) {
		mContentsTable = contentsTable;
	}
	public BKTableView getContentsTable() {
		return mContentsTable;
	}

	/**
	 * @brief setOrientation
	 * @param orientation
	 */
	public void setOrientation(PapyrusBook.Orientation orientation) {
		mOrientation = orientation;
		applyTheme(mTheme, mOrientation);
	}

	/**
	 * @brief setTheme
	 * @param theme
	 */
	public void setTheme(String theme) {
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
	}

	/**
	 * @brief reloadContents
	 */
	public void reloadContents() {
		PapyrusEpisodeSection episodeSection = mEpisode != null 
				? mBook.getEpisodeSectionForIdentifier(mEpisode) 
				: null;
		
		// Collect TOC sections which are related with episode.
		ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();
		for (int i = 0; i < mBook.getNumberOfTocSections(); i++) {
			PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(i);
			if (episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
				tocSections.add(tocSection);
			}
		}

		mTocSections = tocSections;		
		mContentsTable.reloadData();
	}
	
	/**
	 * @brief applyTheme
	 * @param theme
	 * @param orientation
	 */
	protected void applyTheme(String theme, PapyrusBook.Orientation orientation) {
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

		// Apply theme.
		mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
		mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
		mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
		
		Drawable closeImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
		mCloseButton.setImageDrawable(closeImage, 0);

		reloadContents();
	}
	
	/**
	 * @brief createContentsCellWithReuseIdentifier
	 * @param reuseIdentifier
	 * @return PapyrusContentsTableViewCell
	 */
	protected PapyrusContentsTableViewCell createContentsCellWithReuseIdentifier(String reuseIdentifier) {
		return new PapyrusContentsTableViewCell(getContext());
	}
	
	/**
	 * @brief saveContentsOffset
	 */
	protected void saveContentsOffset() {
		if (contentOffsets == null) {
			contentOffsets = new HashMap<String,Float>();
		}
		if (mBook != null) {
			float contentOffsetY = mContentsTable.getContentOffset().y;
			contentOffsets.put(mBook.getIdentifier(), contentOffsetY);
		}
	}
	
	/**
	 * @brief restoreContentsOffset
	 */
	protected void restoreContentsOffset() {
		if (mBook != null && contentOffsets != null) {
			Float contentOffset = contentOffsets.get(mBook.getIdentifier());
			if (contentOffset != null) {
				mContentsTable.setContentOffset(new Point(0.0f, contentOffset.floatValue()));
			}
		}
	}	

	/**
	 * @brief getTocDataForCellAtIndex
	 * @param index
	 * @return Object
	 */
	protected Object getTocDataForCellAtIndex(int index) {
		PapyrusTocSection tocSection = mTocSections.get(index);
		Object tocData = null;

		// Check whether the value names an image file.
		String value = BKString.safeString(tocSection.getValue());
		String extname = BKString.getPathExtension(value).toLowerCase();
		if (extname.equals("jpg") || extname.equals("png")) {
			// Try to get image.
			tocData = mBook.getTocImageNamed(tocSection.getValue());
		}
		// Try to create SBML view.
		if (tocData == null && mBook.isLoaded()) {
			PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), mContentsTable.getBounds());
			// Flexible width and height.
			sbmlView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
			sbmlView.setBackgroundColor(0);
			sbmlView.setDelegate(this);
			if (sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc")) {
				sbmlView.sizeToFit();
				tocData = sbmlView;
			}
		}

		// Fall back to label text.
		return (tocData != null ? tocData : tocSection.getValue());
	}
	
	/**
	 * @brief isPreviewCellAtIndex
	 * @param index
	 * @return boolean
	 */
	protected boolean isPreviewCellAtIndex(int index) {
		PapyrusTocSection tocSection = mTocSections.get(index);
		return tocSection.isHidden();
	}

	/**
	 * @brief getLocationAtIndex
	 * @param index
	 * @return long
	 */
	protected long getLocationAtIndex(int index) {
		PapyrusTocSection tocSection = mTocSections.get(index);
		return tocSection.getLocation();
	}
	
	/**
	 * Event handler: closeButtonPressed
	 * @param sender
	 */
	public void closeButtonPressed(View sender) {
		mDelegate.contentsViewDidRequestToClose(this);
	}
	
	// --------------------------------
	// SBML View delegate methods
	// --------------------------------
	
	/**
	 * getRootViewControllerForSbmlView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return BKViewController
	 */
	@Override
	public BKViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
		return BKViewController.getRootViewController();
	}
	
	/**
	 * getResourceLoaderForSbmlView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return PapyrusResourceLoader
	 */
	@Override
	public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
		return mBook.getResourceLoader();
	}
	
	/**
	 * getInputHandlerForSbmlView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return PapyrusInputHandler
	 */
	@Override
	public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
		return null;
	}
	
	/**
	 * sbmlViewIsInLandscape
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return boolean
	 */
	@Override
	public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
		return false;
	}
	 
	/**
	 * getEnvironmentForSbmlView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return HashMap<String,String>
	 */
	@Override
	public HashMap<String,String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
		return null;
	}
	
	/**
	 * sbmlViewCreateViewForObject
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param object
	 * @param helper
	 * @return PapyrusObjectView
	 */
	@Override
	public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView,
			PapyrusObject object,
			PapyrusObjectHelper helper) {

		PapyrusObjectView objectView = sbmlView.createViewForStockObject(object, this, helper);
		if (objectView instanceof PapyrusLabel) {
			PapyrusLabel label = (PapyrusLabel) objectView;
			if (object.valueForProperty("type").equals("reading-progress")) {
	    		// Make replacement for stock object.
    			String readingTrackString = object.valueForProperty("reading-track");
    			if (readingTrackString.length() > 0) {
    				PapyrusReadingStep readingStep = mBook.getReadingStepForIdentifier(readingTrackString);
    				float progress = (float) readingStep.getProgress() / (float) readingStep.getLength();
    				label.setText(String.format("%.1f%%", (100.0f * progress)));
    			}
			} else if (object.valueForProperty("type").equals("score")) {
				String examString = object.valueForProperty("exam");
				if (examString.length() > 0) {
				}
			}
		}

		return objectView;
	}

	/**
	 * sbmlViewAddOperation
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param operation
	 */
	@Override
	public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
		// Do nothing.
	}
	 
	/**
	 * sbmlViewDidFinishLoading
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 */
	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewGetObjectViewForIdentifier
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param identifier
	 */
	@Override
	public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
		return null;
	}
	
	/**
	 * sbmlViewGetObjectViewsForGroup
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param group
	 * @return ArrayList<PapyrusObjectView>
	 */
	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
		return null;
	}
	
	/**
	 * sbmlViewGetObjectViewsForOwner
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param owner
	 * @return ArrayList<PapyrusObjectView>
	 */
	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
		return null;
	}
	
	/**
	 * sbmlViewGetInputMarkForIdentifier
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param identifier
	 * @return PapyrusInputMark
	 */
	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
		return null;
	}
	
	/**
	 * sbmlViewGetInputMarkForObject
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param object
	 * @return PapyrusInputMark
	 */
	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
		return null;
	}
	
	/**
	 * sbmlViewDidFireAction
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param action
	 * @param actionParams
	 */
	@Override
	public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams actionParams) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewDidRequestToPerformScript
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param script
	 * @param arg
	 */
	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String arg) {
		// Do nothing.
	}

	/**
	 * sbmlViewDidPressButton
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param button
	 * @param object
	 */
	@Override
	public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton button, PapyrusObject object) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewDidPressCheckBox
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param checkBox
	 * @param checkedObjects
	 */
	@Override
	public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> checkedObjects) {
		// Do nothing.
	}

	/**
	 * sbmlViewDidChangeStateForControl
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param control
	 * @param object
	 */
	@Override
	public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewDidAnswerForObjects
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param objects
	 * @param isRight
	 */
	@Override
	public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean isRight) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewDidPairForObjects
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param objects
	 */
	@Override
	public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
		// Do nothing.
	}
	
	/**
	 * sbmlViewDidFailToPairForObjects
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param objects
	 */
	@Override
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
		// Do nothing.
	}
	 
	/**
	 * getFullscreenViewForSbmlView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @return ViewGroup
	 */
	@Override
	public ViewGroup getFullscreenViewForSbmlView(PapyrusSbmlView sbmlView) {
		return null;
	}
	
	/**
	 * sbmlViewWillMaximizeContentInObjectView
	 * 	- PapyrusSbmlView.Delegate
	 * @param sbmlView
	 * @param objectView
	 */
	@Override
	public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
		// Do nothing.
	}

	 /**
	  * sbmlViewDidRestoreContentInObjectView
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  * @param objectView
	  */
	 @Override
	 public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
		 // Do nothing.
	 }
	 
	 /**
	  * sbmlViewDidRequestToSaveStateForObjectView
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  * @param objectView
	  */
	 @Override
	 public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

	 }
	 
	 /**
	  * sbmlViewDidRequestToRestoreStateForObjectView
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  * @param objectView
	  */
	 @Override
	 public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

	 }

	 /**
	  * sbmlViewDidRequestToBringObjectViewToTopmost
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  * @param objectView
	  */
	 @Override
	 public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {

	 }
	 
	 /**
	  * sbmlViewDidRequestToFreezeWithMessage
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  * @param message
	  */
	 @Override
	 public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
		 // Do nothing.
	 }
	 
	 /**
	  * sbmlViewDidRequestToRequestToUnfreeze
	  * 	- PapyrusSbmlView.Delegate
	  * @param sbmlView
	  */
	 @Override
	 public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
		 // Do nothing.
	 }  
	 
	// --------------------------------
	// Table View data source
	// --------------------------------
	
	/**
	 * getNumberOfSectionsInTableView
	 * 	- BKTableView.DataSource
	 * @param tableView
	 * @return int
	 */
	@Override
	public int getNumberOfSectionsInTableView(BKTableView tableView) {
		return 1;
	}
	
	/**
	 * tableViewGetNumberOfRowsInSection
	 * 	- BKTableView.DataSource
	 * @param tableView
	 * @param section
	 * @return int
	 */
	@Override
	public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
		return mTocSections.size();
	}
	
	/**
	 * tableViewGetViewForHeaderInSection
	 * 	- BKTableView.DataSource
	 * @param tableView
	 * @param section
	 * @return View
	 */
	@Override
	public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
		return null;
	}
	
	/**
	 * tableViewGetCellForRowAtIndexPath
	 * 	- BKTableView.DataSource
	 * @param tableView
	 * @param indexPath
	 * @return View
	 */
	@Override
	public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
		String reuseIdentifier = "PapyrusContentsTableViewCell";
		PapyrusContentsTableViewCell cell = 
			(PapyrusContentsTableViewCell) tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
		if (cell == null) {
			cell = createContentsCellWithReuseIdentifier(reuseIdentifier);
		}	
		// Setup TOC.
		cell.setTocData(getTocDataForCellAtIndex(indexPath.row));
		cell.setPreview(isPreviewCellAtIndex(indexPath.row));
		cell.setOrientation(mOrientation);
		cell.setTheme(mTheme);
		return cell;
		
	}
	
	// --------------------------------
	// Table View delegate methods
	// --------------------------------
	
	/**
	 * tableViewGetHeightForRowAtIndexPath
	 * 	- BKTableView.Delegate
	 * @param tableView
	 * @param indexPath
	 * @return float
	 */
	@Override
	public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
		Object tocData = getTocDataForCellAtIndex(indexPath.row);
		if (tocData instanceof BKViewBase) {
			return ((BKViewBase) tocData).getBounds().height;
		} else if (tocData instanceof PapyrusImage) {
			Drawable drawable = ((PapyrusImage) tocData).getDrawable();
			return ImageUtils.getImageSize(drawable).height;
		}
		return DisplayUtils.DP2PX(40.0f);
	}

	/**
	 * tableViewGetHeightForHeaderInSection
	 * 	- BKTableView.Delegate
	 * @param tableView
	 * @param section
	 * @return float
	 */
	@Override 
	public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
		return 0;
	}
	
	/**
	 * tableViewDidSelectRowAtIndexPath
	 * 	- BKTableView.Delegate
	 * @param tableView
	 * @param indexPath
	 */
	@Override
	public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, BKTableView.IndexPath indexPath) {
		long location = getLocationAtIndex(indexPath.row);
		if (isPreviewCellAtIndex(indexPath.row)) {
			location = -1;
		}
		mDelegate.contentsViewDidSelectItemOfLocation(this, location);
		tableView.deselectRowAtIndexPath(indexPath, true);
	}

	/**
	 * scrollViewDidScroll
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {}
	
	/**
	 * scrollViewWillBeginDragging
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {}
	
	/**
	 * scrollViewDidEndDragging
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 * @param decelerate
	 */
	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {}
	
	/**
	 * scrollViewWillBeginDeceleration
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {}
	
	/**
	 * scrollViewDidEndDecelerating
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {}
	
	/**
	 * scrollViewDidEndScrollingAnimation
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {}
	
	/**
	 * getViewForZoomingInScrollView
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 * @return View
	 */
	@Override
	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}
	
	/**
	 * scrollViewDidZoom
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 */
	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) {}
	
	/**
	 * scrollViewWillBeginZooming
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 * @param contentView
	 */
	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View contentView) {}
	
	/**
	 * scrollViewDidEndZooming
	 * 	- BKTableView.Delegate
	 * @param scrollView
	 * @param contentView
	 * @param scale
	 */
	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View contentView, float scale) {}
	
	/**
	 * gestureRecognizerShouldReceiveTouch
	 * 	- GestureRecognizer.Delegate
	 * @param gestureRecognizer
	 * @param touch
	 * @return boolean
	 */
	@Override
	public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch) {
		// Ignore secondary pointers that land inside the content view.
		if (touch.getActionIndex() > 0) {
			Point touchLocation = BKView.getLocationInView(touch, mContentView);
			Rect contentBounds = BKView.getBounds(mContentView);
			if (contentBounds.contains(touchLocation)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * didTapWithGestureRecognizer
	 * @param gestureRecognizer
	 */
	public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer) {
		Point touchLocation = gestureRecognizer.getLocationInView(mContentView);
		Rect contentBounds = BKView.getBounds(mContentView);
		if (!contentBounds.contains(touchLocation)) {
			mDelegate.contentsViewDidRequestToClose(this);
		}
	}
	
	// --------------------------------
	// Basekit methods
	// --------------------------------
	
	/**
	 * release
	 */
	@Override
	public void release() { 
		super.release();
		saveContentsOffset();
	}

}
