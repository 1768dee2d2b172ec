/*
 * Lays out a vertical list of sections, each a header followed by rows, inside a scroll view that
 * fills this view. reloadData asks the data source for section and row counts and the delegate for
 * every header and row height, caching them in parallel lists and summing them into the scroll
 * content height. Only headers and rows whose frames overlap the visible area are requested from
 * the data source and added to the scroll view; those that leave it are released and removed, a
 * pass repeated on every scroll. A single tap on a loaded cell is reported as a row selection.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

@SuppressWarnings({"UnusedDeclaration"})
public class BKTableView extends BKView implements BKScrollView.Delegate
{
    // Height queries reach it without a null check, while scroll forwarding and row selection
    // check for null first.
    private Delegate mDelegate;
    // Supplies counts, headers and cells; reloadData and the count getters call it without a null
    // check.
    private DataSource mDataSource;

    private View mReusableCell;
    // Cell under a single-pointer press, held until the touch ends or is cancelled.
    protected View mTouchedCell;

    public interface Delegate extends BKScrollView.Delegate {
        public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section);
        public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, IndexPath indexPath);

        public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, IndexPath indexPath);
    }

    public interface DataSource {
        public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section);
        public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, IndexPath indexPath);

        public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section);
        public int getNumberOfSectionsInTableView(BKTableView tableView);
    }


    // Mutable section and row pair; the insert and delete sorts order by section first, then row.
    public static class IndexPath {
        public int section;
        public int row;
        public IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }
    };

    // Parent of every loaded header and cell; all frames are in its content coordinates.
    protected BKScrollView mScrollView;

    // Section count from the last reloadData; each per-section list below has this many entries.
    protected int mNumberOfSections;

    protected ArrayList<View> mSections;
    // Per section, one slot per row holding the loaded cell or null; inserts and deletes change
    // these lists in place.
    protected ArrayList<ArrayList<View>> mCellsArrays;

    // Row count per section, kept in step with mCellsArrays by insert and delete.
    protected ArrayList<Integer> mNumbersOfCells;

    protected float mContentHeight;
    // Header heights here and row heights below, rebuilt together by recalcSectionAndCellsRect and
    // read in the same order by the visible-area pass.
    protected ArrayList<Float> mSectionHeights;
    protected ArrayList<ArrayList<Float>> mCellsHeights;



    public BKTableView(Context context) {
        super(context);
    }

    public BKTableView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void initSubviews()
    {
        super.initSubviews();

        // Sized to this view's bounds and resizing with it, transparent so this view's background
        // shows; the table is its delegate so rows load while scrolling.
        this.mScrollView = new BKScrollView(getContext(), getBounds());
        this.mScrollView.setAutoresizingMask(BKViewAutoresizingFlexibleSize);
        this.mScrollView.setBackgroundColor(Color.TRANSPARENT);
        this.mScrollView.setDelegate(this);
        addView(this.mScrollView);
    }



    public void setDataSource(DataSource dataSource) {
        this.mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }



    public void setEditing(boolean editing) {
        // Do nothing
    }

    public boolean isEditing() {
        return false;
    }



    public ArrayList<View> getVisibleCells() {
        return null;
    }



    public void setContentOffset(Point contentOffset) {
        this.mScrollView.setContentOffset(contentOffset);
    }

    public Point getContentOffset() {
        return this.mScrollView.getContentOffset();
    }



    // Sorted ascending by section, then row, and inserted in that order, so each index names the
    // row's final position: with four rows and rows 5 and 2 requested, row 2 goes in first (five
    // rows), then row 5 is appended. New rows are empty slots filled later by the visible-area
    // pass; the sort reorders the caller's list.
    public void insertRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {

        // Sort
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath lhs, IndexPath rhs) {
                if (lhs.section < rhs.section) {
                    return -1;
                } else if (lhs.section > rhs.section) {
                    return 1;
                }
                if (lhs.row < rhs.row) {
                    return -1;
                } else if (lhs.row > rhs.row) {
                    return 1;
                }
                return 0;
            }
        });

        // Insert
        for (IndexPath indexPath : indexPaths) {
            ArrayList<View> cells = this.mCellsArrays.get(indexPath.section);
            cells.add(indexPath.row, null);
            // The count grows with the slot list because the height recalculation and the visible
            // pass loop up to it.
            this.mNumbersOfCells.set(indexPath.section, this.mNumbersOfCells.get(indexPath.section) + 1);
        }

        // Rebuild cache
        recalcSectionAndCellsRect();
        // Heights are recalculated before the content size and the visible pass, as both read
        // height lists that must match the new row counts.
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }

    // Index paths are sorted descending by section, then row, and removed in that order, so each
    // removal leaves the rows still to be removed at their given indexes. Sorting reorders the
    // caller's list.
    public void deleteRowsAtIndexPaths(ArrayList<IndexPath> indexPaths) {

        // Sort
        Collections.sort(indexPaths, new Comparator<IndexPath>() {
            @Override
            public int compare(IndexPath lhs, IndexPath rhs) {
                if (lhs.section < rhs.section) {
                    return 1;
                } else if (lhs.section > rhs.section) {
                    return -1;
                }
                if (lhs.row < rhs.row) {
                    return 1;
                } else if (lhs.row > rhs.row) {
                    return -1;
                }
                return 0;
            }
        });

        // Remove
        for (IndexPath indexPath : indexPaths) {
            ArrayList<View> cells = this.mCellsArrays.get(indexPath.section);
            // The view is released and removed while its slot still exists; once the slot is
            // removed the view can no longer be reached by index.
            unloadCellForIndexPath(indexPath);
            cells.remove(indexPath.row);
            this.mNumbersOfCells.set(indexPath.section, this.mNumbersOfCells.get(indexPath.section) - 1);
        }

        // Rebuild cache
        recalcSectionAndCellsRect();
        updateContentSize();
        loadVisibleSectionAndCells();
        appearVisibleSectionAndCells();
    }



    public void selectRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // Do nothing
    }

    public void deselectRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // Do nothing
    }



    public void scrollToRowAtIndexPath(IndexPath indexPath, boolean animated) {
        // Do nothing
    }



    public void reloadData() {
        // Returning to the top first makes the visible pass below start from the first section.
        this.mScrollView.setContentOffset(new Point(0, 0));

        // Null before the first reload, so nothing is removed the first time.
        if (this.mCellsArrays != null) {
            destroySectionAndCells();
        }

        // Every slot starts null; views are requested from the data source only by the visible
        // pass.
        buildSectionAndCells();



        recalcSectionAndCellsRect();

        updateContentSize();

        loadVisibleSectionAndCells();

        appearVisibleSectionAndCells();
    }



    // Asks the delegate for each header and row height and totals them: two sections with 20-point
    // headers and three and two 44-point rows give 40 + 5 × 44 = 260. Must run after the section
    // and row counts are set.
    private void recalcSectionAndCellsRect()
    {
        this.mSectionHeights = new ArrayList<Float>(this.mNumberOfSections);
        this.mCellsHeights = new ArrayList<ArrayList<Float>>(this.mNumberOfSections);

        this.mContentHeight = 0;

        for (int section = 0; section < this.mNumberOfSections; section++)
        {
            float sectionHeight = this.mDelegate.tableViewGetHeightForHeaderInSection(this, section);
            this.mContentHeight += sectionHeight;
            this.mSectionHeights.add(sectionHeight);

            ArrayList<Float> cellHeights = new ArrayList<Float>();
            int numberOfCells = this.mNumbersOfCells.get(section);
            for (int row = 0; row < numberOfCells; row++)
            {
                float rowHeight = this.mDelegate.tableViewGetHeightForRowAtIndexPath(this, new IndexPath(section, row));
                this.mContentHeight += rowHeight;
                cellHeights.add(rowHeight);
            }

            this.mCellsHeights.add(cellHeights);
        }
    }

    public void updateContentSize()
    {
        // Width follows this view's bounds; only the height comes from the cached heights.
        this.mScrollView.setContentSize(new Size(getBounds().width, this.mContentHeight));
    }



    // Asks the data source for counts and creates null slots; with zero sections every list is
    // empty and the later passes do nothing.
    protected void buildSectionAndCells()
    {
        this.mNumberOfSections = this.mDataSource.getNumberOfSectionsInTableView(this);

        this.mSections = new ArrayList<View>(this.mNumberOfSections);
        this.mCellsArrays = new ArrayList<ArrayList<View>>(this.mNumberOfSections);
        this.mNumbersOfCells = new ArrayList<Integer>(this.mNumberOfSections);

        for (int section = 0; section < this.mNumberOfSections; section++)
        {
            int numberOfCells = this.mDataSource.tableViewGetNumberOfRowsInSection(this, section);
            this.mNumbersOfCells.add(numberOfCells);

            ArrayList<View> cells = new ArrayList<View>(numberOfCells);
            for (int row = 0; row < numberOfCells; row++)
            {
                cells.add(null);
            }

            this.mSections.add(null);
            this.mCellsArrays.add(cells);
        }
    }

    // Removes each loaded header and cell from the scroll view, then drops the slot lists; counts
    // and heights stay until rebuilt.
    protected void destroySectionAndCells()
    {
        for (View section : this.mSections)
        {
            if (section != null)
            {
                this.mScrollView.removeView(section);
            }
        }

        for (ArrayList<View> cells : this.mCellsArrays)
        {
            for (View cell : cells)
            {
                if (cell != null)
                {
                    this.mScrollView.removeView(cell);
                }
            }
        }

        this.mSections = null;
        this.mCellsArrays = null;
    }



    // Walks headers and rows top to bottom, accumulating y, and compares each frame with the
    // visible rectangle: visible ones are loaded into empty slots or moved to the new frame, and
    // loaded ones outside are unloaded. Rerunning after an insert or delete therefore shifts
    // existing views to their new positions.
    private void loadVisibleSectionAndCells()
    {
        // Viewport in content coordinates: offset (0, 200) on a 320 by 480 view covers content y
        // from 200 for 480 points, the same space as the frames below, which start at y 0.
        Rect visibleFrame = new Rect(getContentOffset().x, getContentOffset().y, getBounds().width, getBounds().height);

        float x = 0;
        float y = 0;
        float w = getBounds().width;

        for (int section = 0; section < this.mNumberOfSections; section++)
        {
            // Section
            float sectionHeight = this.mSectionHeights.get(section);
            View sectionView = this.mSections.get(section);

            // A zero-height header takes no space and is neither loaded nor unloaded; zero-height
            // rows below are treated the same way.
            if (sectionHeight != 0) {
                Rect sectionFrame = new Rect(x, y, w, sectionHeight);
                y += sectionHeight;

                if (sectionFrame.intersects(visibleFrame)) {
                    if (sectionView == null) {
                        loadHeaderForSection(section, sectionFrame);
                    } else {
                        setFrame(sectionView, sectionFrame);
                    }
                } else {
                    if (sectionView != null) {
                        unloadHeaderForSection(section);
                    }
                }
            }

            // Cells
            int numberOfCells = this.mNumbersOfCells.get(section);

            ArrayList<Float> cellHeights = this.mCellsHeights.get(section);
            ArrayList<View> cells = this.mCellsArrays.get(section);

            for (int row = 0; row < numberOfCells; row++)
            {
                float rowHeight = cellHeights.get(row);
                View cell = cells.get(row);

                if (rowHeight == 0) continue;

                Rect cellFrame = new Rect(x, y, w, rowHeight);
                y += rowHeight;

                // With a 20-point header, 44-point rows and the viewport above, row 5 of section 0
                // spans 240 to 284 and is loaded, while row 0 at 20 to 64 is unloaded if it was
                // loaded.
                if (cellFrame.intersects(visibleFrame))
                {
                    if (cell == null)
                    {
                        loadCellForIndexPath(new IndexPath(section, row), cellFrame);
                    }
                    else
                    {
                        setFrame(cell, cellFrame);
                    }
                }
                else
                {
                    if (cell != null)
                    {
                        unloadCellForIndexPath(new IndexPath(section, row));
                    }
                }
            }
        }
    }

    private void appearVisibleSectionAndCells()
    {
    }



    private void loadHeaderForSection(int section, Rect frame)
    {
        View header = this.mDataSource.tableViewGetViewForHeaderInSection(this, section);
        // A null header leaves the slot empty, so it is requested again on the next pass that
        // finds it visible.
        if (header != null)
        {
            setFrame(header, frame);
            this.mScrollView.addView(header);

            this.mSections.set(section, header);
        }
    }

    private void unloadHeaderForSection(int section)
    {
        View header = this.mSections.get(section);
        if (header != null)
        {
            // BKViewBase views get release before removal; emptying the slot lets a later pass
            // load a fresh view.
            if (header instanceof BKViewBase) {
                BKViewBase viewBase = (BKViewBase) header;
                viewBase.release();
            }
            this.mScrollView.removeView(header);

            this.mSections.set(section, null);
        }
    }

    // As with headers, a null cell leaves the slot empty and is requested again on later passes.
    private void loadCellForIndexPath(IndexPath indexPath, Rect frame)
    {
        View cell = this.mDataSource.tableViewGetCellForRowAtIndexPath(this, indexPath);
        if (cell != null)
        {
            setFrame(cell, frame);
            this.mScrollView.addView(cell);

            ArrayList<View> cells = this.mCellsArrays.get(indexPath.section);
            cells.set(indexPath.row, cell);
        }
    }

    private void unloadCellForIndexPath(IndexPath indexPath)
    {
        ArrayList<View> cells = this.mCellsArrays.get(indexPath.section);
        if (cells != null)
        {
            View cell = cells.get(indexPath.row);
            if (cell != null)
            {
                if (cell instanceof BKViewBase) {
                    BKViewBase viewBase = (BKViewBase) cell;
                    viewBase.release();
                }
                this.mScrollView.removeView(cell);

                cells.set(indexPath.row, null);
            }
        }
    }



    // Returns the held cell only if it is a BKTableViewCell whose identifier equals
    // reuseIdentifier, otherwise null; reuseIdentifier must not be null since equals is called on
    // it.
    public View dequeueReusableCellWithIdentifier(String reuseIdentifier)
    {
        if (this.mReusableCell instanceof BKTableViewCell)
        {
            BKTableViewCell tableViewCell = (BKTableViewCell) this.mReusableCell;
            if (reuseIdentifier.equals(tableViewCell.getReuseIdentifier()))
            {
                return tableViewCell;
            }
        }
        return null;
    }



    // Only the section is range-checked, so the row must be a valid index; off-screen rows give
    // null because their slots are empty.
    public View getCellForRowAtIndexPath(IndexPath indexPath)
    {
        if (this.mCellsArrays.size() > indexPath.section)
        {
            ArrayList<View> cells = this.mCellsArrays.get(indexPath.section);
            if (cells != null) {
                return cells.get(indexPath.row);
            }
        }
        return null;
    }

    // Linear search over all slots by reference, so only a loaded cell can be found; null
    // otherwise.
    public IndexPath getIndexPathForCell(View cell)
    {
        for (int i = 0; i < this.mCellsArrays.size(); i++)
        {
            ArrayList<View> cells = this.mCellsArrays.get(i);

            for (int j = 0; j < cells.size(); j++)
            {
                View currentCell = cells.get(j);

                if (currentCell == cell)
                {
                    return new IndexPath(i, j);
                }
            }
        }
        return null;
    }

    // Turns a point in this view into content coordinates by adding the scroll offset, so (10, 30)
    // with offset y 200 becomes (10, 230), then returns the first loaded cell whose frame contains
    // it. Empty slots are skipped, so only visible rows can match.
    public IndexPath getIndexPathForCellAtPoint(Point point)
    {
        float offsetX = this.mScrollView.getContentOffset().x + point.x;
        float offsetY = this.mScrollView.getContentOffset().y + point.y;

        Point offset = new Point(offsetX, offsetY);

        for (int i = 0; i < this.mCellsArrays.size(); i++)
        {
            ArrayList<View> cells = this.mCellsArrays.get(i);

            for (int j = 0; j < cells.size(); j++)
            {
                View cell = cells.get(j);

                if (cell != null)
                {
                    Rect frame = getFrame(cell);

                    if (frame.contains(offset))
                    {
                        return new IndexPath(i, j);
                    }
                }
            }
        }
        return null;
    }



    // Asks the data source each time instead of using the count from the last reload, so the two
    // can differ until reloadData runs again.
    public int getNumberOfSections() {
        return this.mDataSource.getNumberOfSectionsInTableView(this);
    }

    public int getNumberOfRowsInSection(int section) {
        return this.mDataSource.tableViewGetNumberOfRowsInSection(this, section);
    }



    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
        // Rows for the new offset are loaded and unloaded before the delegate hears of the scroll.
        loadVisibleSectionAndCells();

        appearVisibleSectionAndCells();

        if (this.mDelegate != null) {
            this.mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginDragging(BKScrollViewBase scrollView) {
        if (this.mDelegate != null) {
            this.mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(BKScrollViewBase scrollView, boolean decelerate) {
        if (this.mDelegate != null) {
            this.mDelegate.scrollViewDidEndDragging(scrollView, decelerate);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(BKScrollViewBase scrollView) {
        if (this.mDelegate != null) {
            this.mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(BKScrollViewBase scrollView) {
        if (this.mDelegate != null) {
            this.mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(BKScrollViewBase scrollView)
    {
        if (this.mDelegate != null) {
            this.mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(@SuppressWarnings("UnusedParameters") BKScrollViewBase scrollView)
    {
        return null;
    }

    @Override
    public void scrollViewDidZoom(@SuppressWarnings("UnusedParameters") BKScrollViewBase scrollView)
    {
    }

    @Override
    public void scrollViewWillBeginZooming(@SuppressWarnings("UnusedParameters") BKScrollViewBase scrollView, @SuppressWarnings("UnusedParameters") View view)
    {
    }

    @Override
    public void scrollViewDidEndZooming(@SuppressWarnings("UnusedParameters") BKScrollViewBase scrollView, @SuppressWarnings("UnusedParameters") View view,
                                        @SuppressWarnings("UnusedParameters") float scale)
    {
    }



    @Override
    public void touchesBegan(MotionEvent touch)
    {
        if (touch.getPointerCount() == 1)
        {
            Point touchPoint = getLocationInView(touch, this);

            IndexPath touchedIndex = getIndexPathForCellAtPoint(touchPoint);
            if (touchedIndex != null)
            {
                View touchedCell = getCellForRowAtIndexPath(touchedIndex);
                // Stores the view, not its index path, so touchesEnded looks up its position again
                // when the tap completes.
                this.mTouchedCell = touchedCell;
            }
        }
    }

    @Override
    public void touchesMoved(@SuppressWarnings("UnusedParameters") MotionEvent touch)
    {
        // do nothing
    }

    @Override
    public void touchesEnded(MotionEvent touch)
    {
        if (this.mTouchedCell != null)
        {
            // On a single tap the cell's current index path is found by reference, a click sound
            // plays and the delegate is told; the touched cell is cleared either way.
            if (isSingleTapUp(touch))
            {
                // If the cell was unloaded between press and release, this is null and the
                // delegate receives null.
                IndexPath touchedIndex = getIndexPathForCell(this.mTouchedCell);

                playClickSound();

                if (this.mDelegate != null)
                {
                    this.mDelegate.tableViewDidSelectRowAtIndexPath(this, touchedIndex);
                }
            }

            this.mTouchedCell = null;
        }
    }

    // Dropping the pending cell keeps a cancelled touch from selecting a row.
    @Override
    public void touchesCancelled(MotionEvent touch)
    {
        if (this.mTouchedCell != null)
        {
            this.mTouchedCell = null;
        }
    }

    @Override
    public void release()
    {
        super.release();

        // Detaching from the scroll view stops its later callbacks from reaching this table.
        this.mScrollView.setDelegate(null);
    }

}
