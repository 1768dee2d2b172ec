/*
 * Shows a laid-out SBML page in a scrolling container by cutting the page into horizontal strips
 * of image views, creating only the strips that overlap the viewport. Each load call sizes the
 * inner PapyrusSbmlView to its fitted content and resets the scroll position. When that view asks
 * to draw, the mNeedsDraw flag makes the next onDraw compute mPageSize and rebuild the strips.
 * Each strip calls back into this class, which passes the strip's rectangle to the SBML view for
 * painting. Scrolling swaps strips in and out through a reuse pool and, after a short pause,
 * activates object views that have come into sight.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.BKScrollViewBase;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlScrollView extends BKView implements PapyrusSbmlView.Renderer, PapyrusSbmlImageView.Renderer, BKScrollView.Delegate {
	
	// components
	protected PapyrusSbmlView mSbmlView;
	protected BKScrollView mScrollView;

	// delegate
	private PapyrusSbmlView.Delegate mDelegate;
	
	// data
	protected Handler mActivateHandler;
	/**
	 * Objects captured by activateObjects whose views have not yet been seen in the viewport;
	 * activateVisibleObjects removes each one once it has been activated.
	 */
	protected ArrayList<PapyrusObject> mObjectsToActivate;
	
	// for drawing
	protected float mRowHeight;
	/**
	 * Set when the SBML view requests a page draw and cleared in onDraw after the strips are
	 * rebuilt, so invalidations that the SBML view did not start only redraw and do not rebuild.
	 */
	protected boolean mNeedsDraw;

	// row image views
	protected ArrayList<PapyrusSbmlImageView> mReusableViews;
	/**
	 * One slot per strip, top to bottom, holding null while that strip is off screen; views taken
	 * out of slots go to mReusableViews. The list itself stays null until the first drawContent,
	 * which is why scrollViewDidScroll checks it.
	 */
	protected ArrayList<PapyrusSbmlImageView> mRowArray;
	/**
	 * Fitted size of the SBML content, taken in drawContent; reloadData and all strip geometry
	 * read it, so they need a processed draw request first.
	 */
	protected Size mPageSize;
	
	public PapyrusSbmlScrollView(Context context) {
		super(context);
	}
	public PapyrusSbmlScrollView(Context context, Rect frame) {
		super(context, frame);
	}
	public PapyrusSbmlScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PapyrusSbmlScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Peripherals
	
	@Override
	protected void initAttributes() {
		super.initAttributes();
		setWillNotDraw(false);
		mReusableViews = new ArrayList<>();
		mObjectsToActivate = new ArrayList<>();
		// Strips are as tall as this view is at initialisation but never shorter than 100 dp, so a
		// bounds height of 0 yields 100 dp in pixels; the value is not recomputed when the view is
		// resized.
		mRowHeight = Math.max(getBounds().height, DisplayUtils.DP2PX(100.0f));
		mActivateHandler = new Handler();
	}
	
	@Override
	protected void initSubviews() {
		super.initSubviews();
		mScrollView = new BKScrollView(getContext(), getBounds());
		// flexible width | flexible height
		mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
		mScrollView.setBackgroundColor(Color.TRANSPARENT);
		mScrollView.setDelegate(this);
		addView(mScrollView);
		// Created after the scroll view so it can take that view's bounds. A delegate given to
		// setDelegate before this point is waiting in mDelegate and is handed over here.
		mSbmlView = new PapyrusSbmlView(getContext(), mScrollView.getBounds());
		// flexible right margin | flexible bottom margin
		mSbmlView.setAutoresizingMask(36);
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		mSbmlView.setRenderer(this);
		if( mDelegate!=null )
			mSbmlView.setDelegate(mDelegate);
		mScrollView.addView(mSbmlView);
	}
	
	// Drawing
	
	@Override
	public void draw(Canvas canvas) {
        //
        // 대형 SBML 문서를 화면에 출력할 때 java.lang.StackOverflowError가 발생할 수 있으므로 다시 그리도록 요청함
        //
        try {
            super.draw(canvas);
        }
        catch( StackOverflowError e ) {
            invalidate();
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( mNeedsDraw ) {
			// The rebuild runs at most once per draw request, because the flag is cleared right
			// after it.
			drawContent();
			mNeedsDraw = false;
		}
	}
	
	// Properties
	
	public void setDelegate(PapyrusSbmlView.Delegate delegate) {
		// Before initSubviews has run there is no SBML view, so the delegate is only stored and is
		// handed over when the SBML view is created.
		if( mSbmlView!=null )
			mSbmlView.setDelegate(delegate);
		mDelegate = delegate;
	}

	public PapyrusSbmlView.Delegate getDelegate() {
		return mDelegate;
	}

	@SuppressWarnings("WeakerAccess")
	public PapyrusPage getPage() {
		return mSbmlView.getPage();
	}
	
	public Section getSectionNode() {
		return mSbmlView.getSectionNode();
	}

	@SuppressWarnings("unused")
	public ArrayList<PapyrusObject> getObjects() {
		return mSbmlView.getObjects();
	}
	
	public void setTheme(String theme) {
		mSbmlView.setTheme(theme);
	}
	
	public String getTheme() {
		return mSbmlView.getTheme();
	}
	
	public void setShowsScrollIndicator(boolean showsIndicator) {
	}
	
	public boolean showsSrollIndicator() {
		return false;
	}
	
	public void setScrollEnabled(boolean enabled) {
	}
	
	public boolean isScrollEnabled() {
		return true;
	}

	@Override
	public void setScrollsToTop(boolean scrollsToTop) {
		mScrollView.setScrollsToTop(scrollsToTop);
	}
	
	@Override
	public boolean scrollsToTop() {
		return mScrollView.scrollsToTop();
	}
	
	public void setBounces(boolean bounces) {
		mScrollView.setBounces(bounces);
	}
	
	public boolean bounces() {
		return mScrollView.bounces();
	}

	public Size getContentSize() {
		return mScrollView.getContentSize();
	}
	
	public void setUsesBackgroundLoading(boolean useBackgroundLoading) {
		mSbmlView.setUsesBackgroundLoading(useBackgroundLoading);
	}
	
	public boolean usesBackgroundLoading() {
		return mSbmlView.usesBackgroundLoading();
	}
	
	// Loading
	
	@SuppressWarnings("unused")
	public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment) {
		// The SBML view lays out against this view's current size, so the page size is set before
		// loading. Every load method below follows the same steps (set size, load, fit) and
		// returns false without fitting when the load fails.
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadSbmlText(sbmlText, environment, null) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	@SuppressWarnings("UnusedReturnValue")
	public boolean loadSbmlText(String sbmlText, HashMap<String, String> environment, HashMap<String, String> options) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadSbmlText(sbmlText, environment, options) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	@SuppressWarnings("unused")
	public boolean loadContentsOfFileNamed(String filename, HashMap<String, String> environment) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadContentsOfFileNamed(filename, environment, null) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	@SuppressWarnings("WeakerAccess")
	public boolean loadContentsOfFileNamed(String filename, HashMap<String, String> environment, HashMap<String, String> options) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadContentsOfFileNamed(filename, environment, options) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	public boolean loadSectionForIdentifier(String identifier, PapyrusPage page) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadSectionForIdentifier(identifier, page) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	public boolean loadSectionForIdentifier(String identifier, PapyrusBook book) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadSectionForIdentifier(identifier, book) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	@SuppressWarnings("unused")
	public boolean loadSectionForIdentifier(String identifier, PapyrusBook book, String overrideTheme) {
		mSbmlView.setPageSize(getBounds().size());
		if( !mSbmlView.loadSectionForIdentifier(identifier, book, overrideTheme) ) {
			return false;
		}
		fitSbmlView();
		return true;
	}
	
	// Control
	
	public void reloadData() {
		// Existing strips are unloaded first so their views return to the reuse pool before the
		// slot list is replaced. mPageSize must already be set, since the row count and content
		// size are derived from it.
		if( mRowArray!=null ) {
			destroyRowArray();
		}
		buildRowArray();
		updateContentSize();
		loadVisibleRows();
	}

	public PapyrusObject getObjectForIdentifier(String identifier) {
		return mSbmlView.getObjectForIdentifier(identifier);
	}
	
	@SuppressWarnings("WeakerAccess")
	public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
		return mSbmlView.getObjectsForGroup(group);
	}
	
	@SuppressWarnings("unused")
	public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
		return mSbmlView.getObjectsForOwner(owner);
	}
	
	@SuppressWarnings("unused")
	public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
		return mSbmlView.getObjectsForPair(pair);
	}
	
	@SuppressWarnings("WeakerAccess")
	public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
		return mSbmlView.getRandomObjectsForGroup(group);
	}
	
	@SuppressWarnings("unused")
	public ArrayList<String> enumerateGroups() {
		return mSbmlView.enumerateGroups();
	}
	
	@SuppressWarnings("WeakerAccess")
	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		return mSbmlView.getObjectViewForIdentifier(identifier);
	}
	
	@SuppressWarnings("unused")
	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		return mSbmlView.getObjectViewsForGroup(group);
	}
	
	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		return mSbmlView.getObjectViewsForOwner(owner);
	}
	
	public PapyrusTopSection getTopSection() {
		return mSbmlView.getTopSection();
	}
	
	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		return mSbmlView.getFormDataForIdentifier(identifier);
	}
	
	@SuppressWarnings("unused")
	public boolean validateFormDataForIdentifier(String identifier) {
		return mSbmlView.validateFormDataForIdentifier(identifier);
	}
	
	public boolean isTouchInLink(MotionEvent touch) {
		return mSbmlView.isTouchInLink(touch);
	}
	
	public void activateObjects() {
		if( mSbmlView.hasObjects() ) {
			// The pending list is refilled only when the SBML view reports objects; otherwise
			// whatever is left from an earlier call stays queued for scroll-time activation.
			mObjectsToActivate.clear();
			mObjectsToActivate.addAll(mSbmlView.getObjects());
		}
		mSbmlView.activateObjects();
	}
	
	public void deactivateObjects() {
		mSbmlView.deactivateObjects();
	}
	
	public void suspendObjects() {
		mSbmlView.suspendObjects();
	}
	
	public void resumeObjects() {
		mSbmlView.resumeObjects();
	}
	
	public void updateObjects() {
		mSbmlView.updateObjects();
	}
	
	public void discardCaches() {
		mSbmlView.discardCaches();
	}
	
	@SuppressWarnings("WeakerAccess")
	public ArrayList<PapyrusObject> leaseObjects() {
		return mSbmlView.leaseObjects();
	}
	
	@Override
	public boolean handleBackPressed() {
		return mSbmlView.handleBackPressed();
	}
	
	// Private
	
	private void fitSbmlView() {
		// Every load resets the offset to the top. Bouncing depends on the fitted height: with a
		// scroll view 800 high, a height of 1500 turns it on and 600 turns it off.
		Size sbmlSize = mSbmlView.getSizeThatFits();
		mSbmlView.setFrame(new Rect(sbmlSize));
		mScrollView.setContentSize(sbmlSize);
		mScrollView.setContentOffset(new Point(0.0f, 0.0f));
		if( sbmlSize.height > mScrollView.getBounds().height ) {
			mScrollView.setBounces(true);
		}
		else {
			mScrollView.setBounces(false);
		}
	}

	private void drawContent() {
		// Re-measures the content before rebuilding, so the strips match the page the SBML view
		// has just asked to draw.
		mPageSize = mSbmlView.getSizeThatFits();
		reloadData();
	}

	private void updateContentSize() {
		mScrollView.setContentSize(mPageSize);
	}
	
	private void scheduleToActivateVisibleObjects() {
		// Cancelling pending callbacks first debounces scrolling, so only the last scroll event
		// within 200 ms leads to an activation pass.
		mActivateHandler.removeCallbacksAndMessages(null);
		mActivateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				activateVisibleObjects();
			}
		}, 200);
	}
	
	private void activateVisibleObjects() {
		ArrayList<PapyrusObject> visibleObjects = new ArrayList<>();
		// Only objects whose view exists and is visible in the scroll view are activated. The rest
		// stay queued for a later pass, so each object is activated once per activateObjects call.
		for( PapyrusObject object : mObjectsToActivate ) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			if( objectView!=null && mScrollView.isSubviewVisible(objectView) ) {
				objectView.activate();
				visibleObjects.add(object);
			}
		}
		// Removal happens after the loop so the list is not changed while it is being iterated.
		mObjectsToActivate.removeAll(visibleObjects);
	}
	
	private void buildRowArray() {
		int numberOfRows = getNumberOfImageRows();
		mRowArray = new ArrayList<>();
		// Every slot starts empty; loadVisibleRows fills only those in view.
		for( int i=0; i<numberOfRows; i++ ) {
			mRowArray.add(null);
		}
	}
	
	private void destroyRowArray() {
		for( int i=0; i<mRowArray.size(); i++ ) {
			if( mRowArray.get(i)!=null ) {
				unloadRowAtIndex(i);
			}
		}
		mRowArray = null;
	}
	
	private void loadVisibleRows() {
		int minIndex = getMinIndexVisible();
		int maxIndex = getMaxIndexVisible();
		// Slots in the inclusive visible range get a view if they have none, and slots outside it
		// lose theirs. maxIndex can pass the last slot near the bottom, but the loop only visits
		// existing indices.
		for( int i=0; i<mRowArray.size(); i++ ) {
			if( i>=minIndex && i<=maxIndex ) {
				if( mRowArray.get(i)==null ) {
					loadRowAtIndex(i);
				}
			}
			else {
				if( mRowArray.get(i)!=null ) {
					unloadRowAtIndex(i);
				}
			}
		}
	}
	
	private void loadRowAtIndex(int index) {
		Rect imageRect = getImageRectForRowAtIndex(index);
		// Reuses the most recently pooled view when there is one; otherwise a new view is created.
		PapyrusSbmlImageView imageView = (PapyrusSbmlImageView)BKArrayList.getLastObject(mReusableViews);
		if( imageView!=null ) {
			BKArrayList.removeLastObject(mReusableViews);
		}
		if( imageView==null ) {
			imageView = new PapyrusSbmlImageView(getContext(), imageRect);
		}
		imageView.setFrame(imageRect);
		imageView.setRenderer(this);
		imageView.setImageRect(imageRect);
        // Index 0 places the strip beneath the SBML view and the object views, which
        // sbmlViewAddObjectView appends at the end.
        mScrollView.addView(imageView, 0);
		mRowArray.set(index, imageView);
	}
	
	private void unloadRowAtIndex(int index) {
		PapyrusSbmlImageView imageView = mRowArray.get(index);
		// The slot must be non-null, and callers check this. Detaching the renderer before pooling
		// keeps a pooled view from asking this class to draw; loadRowAtIndex sets it again on
		// reuse.
		imageView.setRenderer(null);
		mReusableViews.add(imageView);
        mScrollView.removeView(imageView);
		mRowArray.set(index, null);
	}
	
	private int getMinIndexVisible() {
		// Negative offsets, as when bouncing past the top, are clamped to 0. Example: an offset of
		// 1500 with 1000-px strips gives index 1.
		float y = Math.max(mScrollView.getContentOffset().y, 0.0f);
		return (int)(y / mRowHeight);
	}
	
	private int getMaxIndexVisible() {
		// Adds the viewport height to the same offset: 1500 + 800 = 2300 gives index 2, so strips
		// 1 and 2 are loaded.
		float y = Math.max(mScrollView.getContentOffset().y, 0.0f) + mScrollView.getHeight();
		return (int)(y / mRowHeight);
	}
		
	private int getNumberOfImageRows() {
		// Rounds up: a 2500-px page with 1000-px strips has 2 full strips and a 500-px remainder,
		// giving 3 rows. A zero-height page gives 0 rows.
		int numberOfRows = (int)(mPageSize.height / mRowHeight);
		if( mPageSize.height - mRowHeight * numberOfRows > 0 ) {
			numberOfRows += 1;
		}
		return numberOfRows;
	}
	
	private Rect getImageRectForRowAtIndex(int index) {
		float x = 0;
		float y = (float)index * mRowHeight;
		float w = mPageSize.width;
		float h = getImageHeightForRowAtIndex(index);
		return new Rect(x, y, w, h);
	}
	
	private float getImageHeightForRowAtIndex(int index) {
		int numberOfRows = getNumberOfImageRows();
		// The last strip takes only the remainder, which is 2500 − 1000 × 2 = 500 in the example
		// above. With an exact multiple, such as 2000, the last strip stays at full height.
		if( index == numberOfRows - 1 ) {
			return mPageSize.height - mRowHeight * (float)index;
		}
		return mRowHeight;
	}

	@Override
	public void sbmlViewDidRequestToDrawPage(PapyrusSbmlView sbmlView) {
		// When the page supplies a colour, it becomes this view's background and shows through the
		// transparent scroll and SBML views.
		if( mSbmlView.getPageBackgroundColor()!=null ) {
			setBackground(mSbmlView.getPageBackgroundColor());
		}
		invalidate();
		// The rebuild itself waits for the next onDraw, which reads this flag.
		mNeedsDraw = true;
	}
	
	@Override
	public void sbmlViewAddObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
		// Appending at the end keeps object views above the strips, which are inserted at index 0.
		mScrollView.addView(objectView, mScrollView.getChildCount());
	}

	@Override
	public void sbmlImageViewDidRequestToDrawRect(PapyrusSbmlImageView sbmlView, Canvas canvas, Rect imageRect) {
		// imageRect is the strip's rectangle in page coordinates, set in loadRowAtIndex, so the
		// SBML view paints just that slice onto the strip's canvas.
		mSbmlView.drawPageForRect(canvas, imageRect);
	}
	
	@Override
	public void scrollViewDidScroll(BKScrollViewBase scrollView) {
		// mRowArray is null until the first draw request has been processed.
		if( mRowArray!=null ) {
			loadVisibleRows();
		}
		scheduleToActivateVisibleObjects();
	}
	
	@Override
	public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
	}
	
	@Override
	public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
	}
	
	@Override
	public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
	}
	
	@Override
	public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
	}
	
	@Override
	public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView) {
	}
	
	@Override
	public View getViewForZoomingInScrollView(BKScrollViewBase scrollView) {
		return null;
	}
	
	@Override
	public void scrollViewDidZoom(BKScrollViewBase scrollView) {
	}
	
	@Override
	public void scrollViewWillBeginZooming(BKScrollViewBase scrollView, View view) {
	}
	
	@Override
	public void scrollViewDidEndZooming(BKScrollViewBase scrollView, View view, float scale) {
	}
	
	@Override
	public void release() {
		super.release();
	}
	
}
