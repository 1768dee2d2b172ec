/*
 * Lays out child views in one row: each layout pass collects the children in child order, drops
 * hidden ones, and places the rest left to right, vertically centred, with the start x and gaps
 * set by alignment and item spacing.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKHorizontalBox extends BKView {
	public static enum Alignment {
		DEFAULT,
		LEFT,
		CENTER,
		RIGHT,
	};
	
	/**
	 * Gap added after each visible item; with DEFAULT alignment, 0 means the gap is computed from
	 * leftover width.
	 */
	private float mItemSpacing;
	private Alignment mAlignment;
	private ArrayList<View> mItems;
	
	public BKHorizontalBox(Context context) {
		super(context);
	}
	
	public BKHorizontalBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BKHorizontalBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BKHorizontalBox(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * mItems must exist before layoutSubviews runs, since that pass clears and refills it.
	 */
	@Override
	protected void initAttributes() {
		super.initAttributes();
		
		mAlignment = Alignment.DEFAULT;
		mItemSpacing = 0.0f;
		mItems = new ArrayList<View>();
	}

	@Override
	protected void layoutSubviews() {
		super.layoutSubviews();
		
		// Rebuilding from the children on every pass replaces any list given to setItems at the
		// next layout.
		mItems.clear();
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			mItems.add(child);
		}
		
		ArrayList<View> visibleItems = getVisibleItems();
		if (visibleItems.size() > 0) {
			layoutVisibleItems(visibleItems);
		}
	}
	
	public void setItemSpacing(float spacing) {
		mItemSpacing = spacing;
	}
	
	public float getItemSpacing() {
		return mItemSpacing;
	}

	public void setAlignment(Alignment alignment) {
		mAlignment = alignment;
	}
	
	public Alignment getAlignment() {
		return mAlignment;
	}
	
	public void setItems(ArrayList<View> items) {
		ArrayList<View> newItems = BKArrayList.getSortedArray(items);
		mItems = newItems;
	}
	
	public ArrayList<View> getItems() {
		return mItems;
	}
	
	protected void layoutVisibleItems(ArrayList<View> visibleItems) {
		float totalItemWidth = getWidthOfItems(visibleItems);
	    
		float space = mItemSpacing;
		// Spreads leftover width evenly: width 300 and three items of width 50 give space
		// (300-150)/2 = 75, so x is 0, 125 and 250.
		if (mAlignment == Alignment.DEFAULT && space == 0.0f) {
	        space = (getBounds().width - totalItemWidth) / (visibleItems.size() - 1);
	    }

	    float x = 0;
	    
	    // Width 300, two items of 50 and spacing 10 give content 110 and start x (300-110)/2 = 95.
	    if (mAlignment == Alignment.CENTER) {
	        float totalContentWidth = totalItemWidth + (visibleItems.size() - 1) * space;
	        x = (getBounds().width - totalContentWidth) / 2.0f;
	    }
	    
	    // Puts the last item's right edge at the box's right edge; LEFT, like DEFAULT, starts at x
	    // 0.
	    if (mAlignment == Alignment.RIGHT) {
	    	float totalContentWidth = totalItemWidth + (visibleItems.size() - 1) * space;
	    	x = getBounds().width - totalContentWidth;
	    }
	    
	    for (View item : visibleItems) {
	    	// Each item keeps its own size.
	    	float y = (getBounds().height - BKView.getBounds(item).height) / 2.0f;
	        BKView.setFrame(item, new Rect(x, y, BKView.getBounds(item).width, BKView.getBounds(item).height));
	        x += BKView.getBounds(item).width + space;
	    }
	}
	
	/**
	 * Items hidden per BKView.isHidden take neither width nor a gap.
	 */
	protected ArrayList<View> getVisibleItems() {
		ArrayList<View> visibleItems = new ArrayList<View>();
	    for (View item : mItems) {
	    	if (!BKView.isHidden(item)) {
	    		visibleItems.add(item);
	    	}
	    }
	    return visibleItems;
	}

	protected float getWidthOfItems(ArrayList<View> items) {
	    float width = 0;
	    for (View item : items) {
	        width += BKView.getBounds(item).width;
	    }
	    return width;
	}
}
