/*
 * Wraps ListView so that a DataSource object supplies the item count and the item views, and a
 * Delegate object receives clicks and long clicks. reloadData creates a fresh inner adapter that
 * forwards getCount and getView to the DataSource, so the DataSource must be set before
 * reloadData. updateStatus works only after reloadData has created that adapter. Each constructor
 * runs the same list setup, then the initAttributes and initSubviews hooks that subclasses
 * override.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class BKListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	public interface DataSource {
		public int getNumberOfItemsInListView(BKListView listView);
		public View getViewForListView(BKListView listView, int position, View convertView);
	}
	
	public interface Delegate {
		public void listViewDidClickItem(BKListView listView, View view, int position, long id);
		public void listViewDidLongClickItem(BKListView listView, View view, int position, long id);
	}	
	
	private BKListViewAdapter mAdapter;
	private DataSource mDataSource;
	private Delegate mDelegate;
	
	public BKListView(Context context) {
		super(context);
		
		this.initListView();
		this.initAttributes();
		this.initSubviews();
	}

	public BKListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.initListView();
		this.initAttributes();
		this.initSubviews();
	}

	public BKListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.initListView();
		this.initAttributes();
		this.initSubviews();		
	}

	private void initListView() {
		// A cache color hint of 0 (transparent) lets the list background show through while
		// scrolling, and a divider height of 0 removes the gaps between rows.
		this.setCacheColorHint(0);
		this.setDividerHeight(0);
		this.setOnItemClickListener(this);
		this.setOnItemLongClickListener(this);
	}
	
	protected void initAttributes() {
	}
	
	protected void initSubviews() {
	}	

	public void setDataSource(DataSource dataSource) {
		this.mDataSource = dataSource;
	}

	public void setDelegate(Delegate delegate) {
		this.mDelegate = delegate;
	}	
	
	public void setLayoutParams(int w, int h) {
		super.setLayoutParams(new AbsListView.LayoutParams(w, h));
	}
	
	public void setLayoutParams(int param) {
		super.setLayoutParams(new AbsListView.LayoutParams(param, param));
	}	
	
	public void reloadData() {
		mAdapter = new BKListViewAdapter(this);
		this.setAdapter(mAdapter);
	}
	
	public void updateStatus() {
		mAdapter.notifyDataSetChanged();
	}	

	/**
	 * Only visible rows exist as children, indexed from the first visible position: with rows 10
	 * to 15 on screen, position 12 is child 2, and any position outside that range gives null.
	 */
	public View getCellForListViewAtPosition(int position) {		
		int firstPosition = this.getFirstVisiblePosition();
		int lastPosition = this.getLastVisiblePosition();

		View childView = null;

		if (position >= firstPosition && position <= lastPosition) {
			childView = this.getChildAt(position - firstPosition);
		}

        return childView;		
	}
	
	public ArrayList<View> getVisibleCells() {
		ArrayList<View> cells = new ArrayList<View>();
		
		for (int i = 0; i < this.getChildCount(); i++) {
			cells.add(this.getChildAt(i));
		}
		
		return cells;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    if (mDelegate != null) {
	    	this.mDelegate.listViewDidClickItem(this, view, position, id);
	    }
	}
	 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mDelegate != null) {
			this.mDelegate.listViewDidLongClickItem(this, view, position, id);
		}
	    // Returning true consumes the long press, so a normal item click is not also fired after
	    // it.
	    return true;
	}
	
	
	public void release() {
		this.setAdapter(null);
	}	
	
	private class BKListViewAdapter extends BaseAdapter {
		private BKListView mListView;
		
		public BKListViewAdapter(BKListView listView) {
			this.mListView = listView;
		}
		
	    @Override
	    public int getCount() {
	        // The count is read from the DataSource on every adapter query and never cached, so
	        // updateStatus picks up a changed count.
	        return mDataSource.getNumberOfItemsInListView(this.mListView);
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return null;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        // The position doubles as the id that the Delegate's click callbacks receive.
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			return mDataSource.getViewForListView(this.mListView, position, convertView);
	    }
	}
	
}
