/*
 * Shows a flat list of search results in a BKTableView by acting as the table's data source and
 * delegate. It turns the table's single-section index paths into plain result indices for its own
 * DataSource and Delegate. Row count and cells come from the DataSource, which must be set before
 * the table asks for them. Row heights and selection go to the optional Delegate, with a 44 dp
 * default height when none is set.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKTableView.IndexPath;
import net.jalsavo.papyrus.sbml.Rect;

public class BKSearchResultListView extends BKView implements BKTableView.Delegate, BKTableView.DataSource {
    private Delegate mDelegate;
    private DataSource mDataSource;

    /* binding views */
    private BKTableView mResultTable;

    public BKSearchResultListView(Context context) {
        super(context);
    }

    public BKSearchResultListView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKSearchResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKSearchResultListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Required: the row-count and cell callbacks use it without a null check.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setResultTable(BKTableView resultTable) {
        mResultTable = resultTable;
    }

    public BKTableView getResultTable() {
        return mResultTable;
    }

    /**
     * Does nothing until a result table has been set; addResultAtIndex behaves the same way.
     */
    public void reloadData() {
        if (mResultTable != null) {
            mResultTable.reloadData();
        }
    }

    public void addResultAtIndex(int index) {
        IndexPath indexPath;
        ArrayList<IndexPath> indexPaths;

        // Results live in one section, so the inserted row's path pairs 0 with the result index.
        indexPath = new IndexPath(0, index);
        indexPaths = BKArrayList.getArrayWithObjects(new IndexPath[]{indexPath});
        if (mResultTable != null) {
            mResultTable.insertRowsAtIndexPaths(indexPaths);
        }
    }

    /* table view data source */
    @Override
    public int getNumberOfSectionsInTableView(BKTableView tableView) {
        // Always a single section with no header, which is why every path's row equals a result
        // index.
        return 1;
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(BKTableView tableView, int section) {
        // Throws if the table asks before setDataSource has been called.
        return mDataSource.getNumberOfResultsInSearchResultListView(this);
    }

    @Override
    public View tableViewGetViewForHeaderInSection(BKTableView tableView, int section) {
        return null;
    }

    @Override
    public View tableViewGetCellForRowAtIndexPath(BKTableView tableView, IndexPath indexPath) {
        return mDataSource.searchResultListViewGetCellForResultAtIndex(this, indexPath.row);
    }

    /* table view delegate */
    @Override
    public float tableViewGetHeightForRowAtIndexPath(BKTableView tableView, IndexPath indexPath) {
        // Without a delegate, every row gets 44 dp converted to pixels.
        return (mDelegate != null ? mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, indexPath.row) :
                DisplayUtils.DP2PX(44.0f));
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(BKTableView tableView, int section) {
        return 0;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(BKTableView tableView, IndexPath indexPath) {
        // Selections are ignored when no delegate is set.
        if (mDelegate != null) {
            mDelegate.searchViewDidSelectSearchResultAtIndex(this, indexPath.row);
        }
    }

    /* scroll view delegate */
    @Override
    public void scrollViewDidScroll(BKScrollViewBase scrollView) {
    }

    /**
     * This and the other scroll and zoom callbacks are required by the table delegate interface
     * and do nothing here.
     */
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
        // Returns null, offering no view to zoom.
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

    /**
     * Receives row indices, not index paths; supplies row heights and handles taps.
     */
    public interface Delegate {
        float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView searchResultListView, int index);

        void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView searchResultListView, int index);
    }

    /**
     * Supplies the result count and a cell view for each result index.
     */
    public interface DataSource {
        int getNumberOfResultsInSearchResultListView(BKSearchResultListView searchResultListView);

        View searchResultListViewGetCellForResultAtIndex(BKSearchResultListView searchResultListView, int index);
    }
}
