/*
 * Positions child views by absolute frames kept in BKLayoutParams (origin, size and an
 * autoresizing mask), and offers frame, bounds, origin and center getters and setters both on
 * itself and, through static helpers, on plain Views. Each child is measured exactly at its params
 * size and laid out at its params origin; when this view's size changes between layout passes,
 * onLayout shares the difference among the child's flexible margins and dimensions. Setters lay
 * the view out at once, record a pending frame that getFrame reports until the next onLayout,
 * rewrite matching layout params, and mirror the change to BKAnimator when it is ready. Touches
 * pass through gesture recognizers, then the touches* callbacks, which either hand them to a set
 * touch responder or forward them to the nearest interaction-enabled BKTouchResponder ancestor.
 * Two static maps, one of the view handling each event and one of remembered visibilities, are
 * shared by all instances.
 */
package net.jalsavo.papyrus.basekit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * A ViewGroup with an iPhone-like frame/bounds/center API, autoresizing masks
 * and touch forwarding to the next responder.
 */

public class BKView extends ViewGroup
	implements BKViewBase, BKTouchResponder {
	/**
	 * Single-bit flags that can be ORed together. Horizontal flags use the low three bits and
	 * vertical flags the next three; layoutChild reads each group on its own axis.
	 */
	public static final int BKViewAutoresizingNone					= 0x0000;
	public static final int BKViewAutoresizingFlexibleLeftMargin	= 0x0001;
	public static final int BKViewAutoresizingFlexibleWidth			= 0x0002;
	public static final int BKViewAutoresizingFlexibleRightMargin	= 0x0004;
	
	public static final int BKViewAutoresizingFlexibleTopMargin		= 0x0008;
	public static final int BKViewAutoresizingFlexibleHeight		= 0x0010;
	public static final int BKViewAutoresizingFlexibleBottomMargin	= 0x0020;
	
	/**
	 * Margins-only mask: with the size fixed, a 40 px parent width change is split between the
	 * left and right margins, so x grows by 20 and the child stays centered.
	 */
	public static final int BKViewAutoresizingFlexibleMargins		= 
			BKViewAutoresizingFlexibleLeftMargin|BKViewAutoresizingFlexibleRightMargin|
			BKViewAutoresizingFlexibleTopMargin|BKViewAutoresizingFlexibleBottomMargin; 
	
	public static final int BKViewAutoresizingFlexibleSize			= (BKViewAutoresizingFlexibleWidth|BKViewAutoresizingFlexibleHeight);
	
	/**
	 * FixedBottomLeft sets right and top margins flexible: a 30 px parent height change moves y by
	 * the full 30, keeping the bottom distance, while a width change leaves x and width alone.
	 */
	public static final int BKViewAutoresizingFixedBottomLeft		= (BKViewAutoresizingFlexibleRightMargin|BKViewAutoresizingFlexibleTopMargin);
	public static final int BKViewAutoresizingFixedBottomRight		= (BKViewAutoresizingFlexibleLeftMargin|BKViewAutoresizingFlexibleTopMargin);
	public static final int BKViewAutoresizingFixedTopLeft			= (BKViewAutoresizingFlexibleRightMargin|BKViewAutoresizingFlexibleBottomMargin);
	public static final int BKViewAutoresizingFixedTopRight			= (BKViewAutoresizingFlexibleLeftMargin|BKViewAutoresizingFlexibleBottomMargin);
	
	/**
	 * Child params: x and y are the origin in the parent's coordinates and width and height come
	 * from LayoutParams. layoutChild writes resized values back here, so each later resize builds
	 * on the previous result.
	 */
	public static class BKLayoutParams extends LayoutParams {
		public int x;
		public int y;
		public int autoresizingMask;

		/**
		 * Inflation constructor: layout_x and layout_y default to 0 when absent, and the mask
		 * defaults to none when its attribute is missing.
		 */
		public BKLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);
			this.x = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
			this.y = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
			a.recycle();
			
			// The mask is read as a raw string from the app's own XML namespace rather than
			// through the styleable, so it arrives as text such as "width|height".
			String autoresizingMask = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "autoresizingMask");
			this.autoresizingMask = (autoresizingMask != null ? parseAutoresizingMask(autoresizingMask) : BKViewAutoresizingNone);
		}
		
		/**
		 * Float frame fields are truncated by the int casts, so an x of 10.7 is stored as 10.
		 */
		public BKLayoutParams(Rect frame) {
			super((int)frame.width, (int)frame.height);
			this.x = (int)frame.x;
			this.y = (int)frame.y;
			this.autoresizingMask = BKViewAutoresizingNone;
		}
		
		public BKLayoutParams(Point origin, Size size) {
			super((int)size.width, (int)size.height);
			this.x = (int)origin.x;
			this.y = (int)origin.y;
			this.autoresizingMask = BKViewAutoresizingNone;
		}
		
		/**
		 * Converts any params: width and height always carry over, but params from another class
		 * get origin (0, 0) and no mask.
		 */
		public BKLayoutParams(LayoutParams source) {
			super(source);
			this.x = (source instanceof BKLayoutParams ? ((BKLayoutParams)source).x : 0);
			this.y = (source instanceof BKLayoutParams ? ((BKLayoutParams)source).y : 0);
			this.autoresizingMask = (source instanceof BKLayoutParams ? ((BKLayoutParams)source).autoresizingMask : BKViewAutoresizingNone);
		}
		
		public Rect getFrame() {
			return new Rect(x, y, width, height);
		}
		
		/**
		 * Splits on "|" and ORs a flag for each known token. For example "leftMargin|width" gives
		 * 0x01|0x02 = 0x03. Tokens must match exactly, with no trimming, so "width | height"
		 * yields no flags; unknown tokens are ignored.
		 */
		private int parseAutoresizingMask(String autoresizingMask) {
			int mask = BKViewAutoresizingNone;
			for (String flag : autoresizingMask.split("\\|")) {
				if (flag.equals("leftMargin")) mask |= BKViewAutoresizingFlexibleLeftMargin;
				else if (flag.equals("width")) mask |= BKViewAutoresizingFlexibleWidth;
				else if (flag.equals("rightMargin")) mask |= BKViewAutoresizingFlexibleRightMargin;
				else if (flag.equals("topMargin")) mask |= BKViewAutoresizingFlexibleTopMargin;
				else if (flag.equals("height")) mask |= BKViewAutoresizingFlexibleHeight;
				else if (flag.equals("bottomMargin")) mask |= BKViewAutoresizingFlexibleBottomMargin;
			}
			return mask;
		}
	}
			
	public enum BKLineBreakMode {
		WordWrapping,
		CharWrapping,
		TruncatingHead,
		TruncatingMiddle,
		TruncatingTail,
		;
		
		/**
		 * Any unrecognized value falls back to CharWrapping. A null value throws
		 * NullPointerException, since equals is called on it.
		 */
		public static BKLineBreakMode parseValue(String value) {
			return (value.equals("wordWrapping") ? WordWrapping :
				(value.equals("charWrapping") ? CharWrapping :
				(value.equals("truncatingHead") ? TruncatingHead :
				(value.equals("truncatingMiddle") ? TruncatingMiddle :
				(value.equals("truncatingTail") ? TruncatingTail : CharWrapping)))));
		}
	}
	
	public enum BKTextAlignment {
		Left,
		Right,
		Center,
		;
		
		/**
		 * Any unrecognized value, including "justified", falls back to Left; a null value throws
		 * NullPointerException.
		 */
		public static BKTextAlignment parseValue(String value) {
			return (value.equals("left") ? Left : 
				(value.equals("center") ? Center : 
				(value.equals("right") ? Right : 
				Left)));
		}
	}

	public enum BKContentMode {
	    FIT,
	    FILL,
	    CENTER,
	    SCALE,
	    AUTOMATIC,
		;
	    
	    /**
	     * Any unrecognized value falls back to SCALE, and "auto" maps to AUTOMATIC.
	     */
	    public static BKContentMode parseValue(String value) {
	    	return (value.equals("fit") ? FIT : 
	    		(value.equals("fill") ? FILL : 
	    		(value.equals("center") ? CENTER : 
	    		(value.equals("scale") ? SCALE : 
	    		(value.equals("auto") ? AUTOMATIC : 
	    		SCALE)))));
	    }
	}

	/**
	 * Holds the event onTouchEvent is handling, mapped to the view handling it. The entry is
	 * removed once handling returns, so getViewForTouchEvent finds a view only during that
	 * dispatch.
	 */
	protected static HashMap<MotionEvent, BKView> 
		sTouchedViews = new HashMap<MotionEvent, BKView>();

	/**
	 * Remembered visibility per view, written by setHidden and by alpha-zero calls. It lets
	 * isHidden and a later non-zero alpha tell a hidden view from one that is only transparent. A
	 * BKView's entry is dropped when it is detached.
	 */
	protected static HashMap<View, Integer>
		sVisibilities = new HashMap<View, Integer>();

    /**
     * Consulted before the touches* callbacks on every event; if any recognizer reports it handled
     * the event, the callbacks are skipped.
     */
    protected final ArrayList<GestureRecognizer>
    	mGestureRecognizers = new ArrayList<GestureRecognizer>();
    
    /**
     * Frame last applied by onLayout, in parent coordinates; it starts empty until the first
     * layout.
     */
    private Rect mFrame = new Rect(0, 0, 0, 0);
    /**
     * Frame requested by changeLayout. getFrame prefers it until onLayout clears it, so getters
     * reflect a setter even when no layout pass has run yet.
     */
    private Rect mFrameToChange;
	
    private boolean mUserInteractionEnabled = true;
    private boolean mAutoresizesSubview = true;
	/**
	 * When true, the touches* callbacks neither hand events to the responder nor flag them for
	 * forwarding.
	 */
	private boolean mDropsTouches;
	/**
	 * Reset at the start of handleTouchEvent and cancelTouchEvent, set by the touches* callbacks,
	 * then read to decide whether the event goes to the next responder.
	 */
	private boolean mShouldForwardTouch;
	private boolean mScrollsToTop;
	
	/**
	 * When set, the touches* callbacks send events here instead of flagging them to go up the
	 * parent chain.
	 */
	private BKTouchResponder mTouchResponder;
	
	/**
	 * Border, corner and color state is combined by reloadBackgroundDrawable; mCornerPath is
	 * non-null only while the corner radius is positive, and then it clips the children in
	 * dispatchDraw.
	 */
	private float mBorderWidth;
	private int mBorderColor;
	private float mCornerRadius;
	private int mBackgroundColor;
	private Path mCornerPath;
	
	/**
	 * Scaled touch slop from configureView; isSingleTapUp allows half of it per axis.
	 */
	private int mTouchSlop;
	/**
	 * Copy of the last ACTION_DOWN seen by any BKView, obtained with MotionEvent.obtain; the
	 * previous copy is recycled before each replacement.
	 */
	protected static MotionEvent sBeginTouchEvent;
	
	/**
	 * Set by onSizeChanged and cleared at the end of each onLayout, so only a pass that changed
	 * the size runs the subclass hooks.
	 */
	private boolean mSizeChanged;
	/**
	 * Becomes true after the first global-layout callback; until then onLayout moves children but
	 * calls no hooks.
	 */
	private boolean mGlobalLayout;
	
	/**
	 * Built from code, with no inflation to wait for, so the full setup sequence runs at once.
	 */
	public BKView(Context context) {
		super(context);
		
		onCreateView(null);
    	configureView(getConfiguration());
    	enableGlobalLayout();
    	initAttributes();
    	initSubviews();
	}
	
	/**
	 * Inflation constructor: reads the frame and params from XML and runs onCreateView; the
	 * remaining setup waits for onFinishInflate, when the inflated children exist.
	 */
	public BKView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mFrame = getLayoutFrame(context, attrs);
		setLayoutParams(new BKLayoutParams(getContext(), attrs));
		
		onCreateView(attrs);		
	}
	
	public BKView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mFrame = getLayoutFrame(context, attrs);
		setLayoutParams(new BKLayoutParams(getContext(), attrs));
		
		onCreateView(attrs);		
	}
	
	/**
	 * Constructor used by createViewForClass through reflection, so subclasses created that way
	 * must declare a (Context, Rect) constructor. Layout params come from the frame before the
	 * setup sequence runs.
	 */
	public BKView(Context context, Rect frame) {
		super(context);
		mFrame = frame;
		setLayoutParams(new BKLayoutParams(mFrame));
		
		onCreateView(null);
    	configureView(getConfiguration());
    	enableGlobalLayout();
    	initAttributes();
    	initSubviews();
	}

	/**
	 * Completes setup for inflated views in the same order as the code constructors, with
	 * onInflateView in place of onCreateView, which already ran in the constructor.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		onInflateView();
    	configureView(getConfiguration());
    	enableGlobalLayout();
    	initAttributes();
    	initSubviews();
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new BKLayoutParams(new Rect(0, 0, 0, 0));
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new BKLayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams lp) {
		return new BKLayoutParams(lp);
	}

	/**
	 * Takes the spec sizes from the parent whatever their mode, and measures each child at its
	 * params size. Every child must carry BKLayoutParams, or the cast in measureChild throws
	 * ClassCastException.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child);
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		// The size delta against the previous frame drives autoresizing. For example, a width
		// going from 300 to 320 gives a delta of 20, which every child's mask shares out.
		Size sizeToChange = new Size(0, 0);
		float x = left, y = top;
		float w = right - left;
		float h = bottom - top;
		sizeToChange.width = (w - mFrame.width);
		sizeToChange.height = (h - mFrame.height);
		// Replaces the stored frame and drops any pending one, so getFrame reports the laid-out
		// frame from here on.
		mFrame = new Rect(x, y, w, h);
		mFrameToChange = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			layoutChild(child, sizeToChange);
		}
		// Rebuilds the clipping path for the new size, because it is sized from mFrame.
		if (mCornerPath != null) updateCornerPath();
		// Hooks run only after enableGlobalLayout's callback has already run layoutSubviews and
		// didChangeSize once, and only when this pass changed the size.
		if (mSizeChanged && mGlobalLayout) {
			onLayoutChanged();
			layoutSubviews();
			didChangeSize(mFrame.size());
		}
		mSizeChanged = false;
	}
	
	/**
	 * View.layout calls this before onLayout whenever the size differs, so the flag is already set
	 * when onLayout reads it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mSizeChanged = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		didMoveToSuperview();
	}

	/**
	 * Attach and detach both call didMoveToSuperview; detach also forgets the visibility
	 * remembered for this view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		didMoveToSuperview();
		sVisibilities.remove(this);
	}

	/**
	 * Subclass hooks, all empty here. onCreateView runs in every constructor (with null attrs when
	 * built from code), onInflateView only after inflation, and initAttributes and initSubviews
	 * after configureView and enableGlobalLayout.
	 */
	protected void onCreateView(AttributeSet attrs) { }
	
	protected void onInflateView() { }
	
	protected void onLayoutChanged() { }
	
	protected void initAttributes() { }

	protected void initSubviews() { }

	/**
	 * Receives the new size, not a difference. It is called from setFrame, setBounds, the first
	 * global layout and size-changing layout passes.
	 */
	protected void didChangeSize(Size sizeChanged) { }
	
	protected void layoutSubviews() { }

	protected void didMoveToSuperview() { }
	
	/**
	 * Not called by this class; subclasses call it. When reflection yields no scroll bar object,
	 * only the 6 dp size (converted to pixels) and the overlay style are applied.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	protected void initScrollBars() {
		Object scrollBar = createScrollbar();
		if (scrollBar != null) {
			setScrollBarDrawable(scrollBar, "setVerticalThumbDrawable", R.drawable.scrollbar_vertical_thumb);
			setScrollBarDrawable(scrollBar, "setVerticalTrackDrawable", R.drawable.scrollbar_vertical_track);
			setScrollBarDrawable(scrollBar, "setHorizontalThumbDrawable", R.drawable.scrollbar_horizontal_thumb);
			setScrollBarDrawable(scrollBar, "setHorizontalTrackDrawable", R.drawable.scrollbar_horizontal_track);
		}
		setScrollBarSize((int)DisplayUtils.DP2PX(6.0f));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	/**
	 * Subclasses may override this to read further values; the base version keeps only the touch
	 * slop.
	 */
	protected void configureView(ViewConfiguration config) {
		mTouchSlop = config.getScaledTouchSlop();
	}
	
	protected ViewConfiguration getConfiguration() {
		return ViewConfiguration.get(getContext());
	}
	
	// Lays out the subviews once the first global layout has happened; from then
	// on onLayout() handles size changes.
	protected void enableGlobalLayout() {
		// The block runs once, since the listener removes itself; after that, onLayout reruns
		// these hooks whenever the size changes.
		runOnGlobalLayout(new RunBlock() {
			@Override
			public void run(Object param) {
				layoutSubviews();
				didChangeSize(mFrame.size());
				mGlobalLayout = true;
			}
		});
	}
	
	/**
	 * Changes the layout frame of this view to the given frame.
	 * 
	 * @param frame
	 */
	
	protected void layout(Rect frame) {
		// Converts the frame to edges, for example Rect(10, 20, 100, 50) to l 10, t 20, r 110, b
		// 70. The edges go through changeLayout so getFrame reports the frame at once.
		int l = (int)frame.x;
		int t = (int)frame.y;
    	int r = (int)(frame.x + frame.width);
    	int b = (int)(frame.y + frame.height);
    	changeLayout(l, t, r, b);
	}
	
	/**
	 * Detaches the child from its current parent before adding it.
	 */
	
	@Override
	public void addView(View child) {
		// ViewGroup refuses a child that already has a parent, which makes removal first
		// necessary. A child already in this view is removed and re-added at the end.
		removeFromSuperview(child);
		super.addView(child);
	}

	/**
	 * Detaches the child from its current parent before adding it.
	 */
	
	@Override
	public void addView(View child, int index) {
		removeFromSuperview(child);
		super.addView(child, index);
	}

	/**
	 * The parent must be a ViewGroup or null for the cast to succeed.
	 */
	public void removeFromSuperview() {
		ViewGroup parent = (ViewGroup)getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
	
	// Resizing

	public void setAutoresizesSubview(boolean autoresizesSubview) {
		// Read by layoutChild; when false, children keep their params frames whenever this view
		// resizes.
		mAutoresizesSubview = autoresizesSubview;
	}

	public boolean autoresizesSubview() {
		return mAutoresizesSubview;
	}
	
	/**
	 * Params of another class are replaced by an empty frame before the mask is set, so their size
	 * is lost. The mask is written in place and takes effect at the next layout pass.
	 */
	public void setAutoresizingMask(int autoresizingMask) {
		if (!(getLayoutParams() instanceof BKLayoutParams)) {
			setLayoutParams(new BKLayoutParams(new Rect(0, 0, 0, 0)));
		}
		
		((BKLayoutParams)getLayoutParams()).autoresizingMask = autoresizingMask;
	}

	/**
	 * Returns 0 (no flags) for views whose params are not BKLayoutParams.
	 */
	public int getAutoresizingMask() {
		return (getLayoutParams() instanceof BKLayoutParams ? 
			((BKLayoutParams)getLayoutParams()).autoresizingMask : 0);
	}

	/**
	 * @param frame
	 */
	
	protected void setLayoutParams(Rect frame) {
		// Carries the existing mask into the new params, so moving or resizing a view does not
		// clear its autoresizing.
		BKLayoutParams params = new BKLayoutParams(frame);
		if (getLayoutParams() instanceof BKLayoutParams) {
			params.autoresizingMask = ((BKLayoutParams)getLayoutParams()).autoresizingMask;
		}

		setLayoutParams(params);
	}
	
	protected void setLayoutParams(Point origin, Size size) {
		BKLayoutParams params = new BKLayoutParams(origin, size);
		if (getLayoutParams() instanceof BKLayoutParams) {
			params.autoresizingMask = ((BKLayoutParams)getLayoutParams()).autoresizingMask;
		}

		setLayoutParams(params);
	}

	/**
	 * Any exception while reading the attributes yields an empty frame.
	 */
	protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
		Rect frame;
		try {
			TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.BKView_Layout);
			float x = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
			float y = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
			float w = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
			float h = a.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);
			a.recycle();
			frame = new Rect(x, y, w, h);
		}
		catch (Exception e) {
			frame = new Rect(0, 0, 0, 0);
		}
		return frame;
	}
	
    /**
     * changeLayout lays the view out and records the pending frame, and the params update keeps
     * the parent's next onLayout from moving the view back. didChangeSize runs even when the size
     * is unchanged.
     */
    @Override
    public void setFrame(Rect frame) {
    	int l = (int)frame.x;
		int t = (int)frame.y;
    	int r = (int)(frame.x + frame.width);
    	int b = (int)(frame.y + frame.height);
    	changeLayout(l, t, r, b);
    	setLayoutParams(frame);
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setFrame(this, frame);
    	}
    	didChangeSize(frame.size());
    }
	
    @Override
    public Rect getFrame() {
    	return (mFrameToChange != null ? 
    		mFrameToChange :
    		mFrame
    	);
    }
    
    @Override
    public void setBounds(Rect bounds) {
    	Rect frame = getFrame();
    	int l = (int)frame.x;
		int t = (int)frame.y;
    	int r = (int)(frame.x + bounds.width);
    	int b = (int)(frame.y + bounds.height);
    	changeLayout(l, t, r, b);
    	setLayoutParams(getOrigin(), bounds.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setBounds(this, bounds);
    	}
    	didChangeSize(bounds.size());
    }
    
    @Override
    public Rect getBounds() {
    	return new Rect(getFrame().size());
    }
	
    @Override
    public void setOrigin(Point origin) {
    	Rect frame = getFrame();
    	int l = (int)(origin.x);
		int t = (int)(origin.y);
    	int r = (int)(origin.x + frame.width);
    	int b = (int)(origin.y + frame.height);
    	changeLayout(l, t, r, b);
    	setLayoutParams(origin, mFrame.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setOrigin(this, origin);
    	}
    }
    
    @Override
    public Point getOrigin() {
    	Rect frame = getFrame();
    	float x = frame.x;
    	float y = frame.y;
    	return new Point(x, y);
    }

    @Override
    public void setCenter(Point center) {
    	Rect frame = getFrame();
    	int l = (int)(center.x - frame.width/2);
		int t = (int)(center.y - frame.height/2);
    	int r = (int)(center.x + frame.width/2);
    	int b = (int)(center.y + frame.height/2);
    	changeLayout(l, t, r, b);
    	setLayoutParams(new Point(l, t), frame.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setCenter(this, center);
    	}
    }
    
    public void setLeft(Point pivot) {
    	Rect frame = getFrame();
    	int l = 0;
    	int t = (int)(pivot.y - frame.height/2);
    	int r = (int)(mFrame.width);
    	int b = (int)(pivot.y + frame.height/2);
    	changeLayout(l, t, r, b);
    	setLayoutParams(new Point(l, t), frame.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    	}
    }
    
    /**
     * Puts the right edge on pivot.x and centers the view vertically on pivot.y. For example,
     * width 80, height 20 and pivot (300, 50) give l 220, t 40, r 300, b 60.
     */
    public void setRight(Point pivot) {
    	Rect frame = getFrame();
    	int l = (int)(pivot.x - frame.width);
    	int t = (int)(pivot.y - frame.height/2);
    	int r = (int)(pivot.x);
    	int b = (int)(pivot.y + frame.height/2);
    	changeLayout(l, t, r, b);
    	setLayoutParams(new Point(l, t), frame.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    	}
    }

    @Override
    public Point getCenter() {
    	Rect frame = getFrame();
    	float x = frame.x + frame.width/2;
    	float y = frame.y + frame.height/2;
    	return new Point(x, y);
    }

    /**
     * Keeps the origin and applies getSizeThatFits. The base size is the current size, so nothing
     * changes unless a subclass overrides it; unlike setFrame, no didChangeSize call follows.
     */
    @Override
    public void sizeToFit() {
    	Size size = getSizeThatFits();
    	Rect frame = getFrame();
    	int l = (int)(frame.x);
    	int t = (int)(frame.y);
    	int r = (int)(frame.x + size.width);
    	int b = (int)(frame.y + size.height);
    	changeLayout(l, t, r, b);
    	setLayoutParams(new Point(l, t), size);
    }

    @Override
    public Size getSizeThatFits() {
    	return getFrame().size();
    }

    @Override
	public void setHidden(boolean hidden) {
		setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		sVisibilities.put(this, getVisibility());
	}
	
    @Override
	public boolean isHidden() {
		int visibility = getVisibility();
		if (sVisibilities.containsKey(this)) {
			visibility = sVisibilities.get(this);
		}
		return (visibility != View.VISIBLE);
	}
	
    @Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		if (BKAnimator.isReadyToAnimate()) {
			if (alpha > 0.0f) {
				int visibility = View.VISIBLE;
				if (sVisibilities.containsKey(this)) {
					visibility = sVisibilities.get(this);
				}
				BKAnimator.setAlpha(this, (visibility != View.VISIBLE ? 0.0f : alpha));
			}
			else {
				BKAnimator.setAlpha(this, alpha);
			}
		}
		else {
			if (alpha > 0.0f) {
				int visibility = View.VISIBLE;
				if (sVisibilities.containsKey(this)) {
					visibility = sVisibilities.get(this);
				}
				setVisibility(visibility);
			}
			else {
				// Skipping an already INVISIBLE view keeps repeated zero-alpha calls from
				// overwriting the visibility stored first.
				if (getVisibility() != View.INVISIBLE) {
					sVisibilities.put(this, getVisibility());
				}
				setVisibility(View.INVISIBLE);
			}
		}
	}
    
    @SuppressLint("NewApi")
    @Override
	public void setTransform(AffineTransform transform) {
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setTransform(this, transform);
    	}
	}
	
    @Override
	public AffineTransform getTransform() {
    	if (BKAnimator.isReadyToAnimate()) {
    		return BKAnimator.getTransform(this);
    	}
    	else {
    		return AffineTransform.identity();
    	}
	}
	
	/**
	 * The four background setters share one rule: a positive border width or corner radius needs a
	 * GradientDrawable; otherwise a non-zero color is set directly, and color 0 removes the
	 * background.
	 */
	public void setBorderWidth(float width) {
		mBorderWidth = width;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		}
		else {
			if (mBackgroundColor != 0) {
				super.setBackgroundColor(mBackgroundColor);
			}
			else {
				setBackground(null);
			}
		}
	}
	
	public float getBorderWidth() {
		return mBorderWidth;
	}
	
	public void setBorderColor(int color) {
		mBorderColor = color;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		}
		else {
			if (mBackgroundColor != 0) {
				super.setBackgroundColor(mBackgroundColor);
			}
			else {
				setBackground(null);
			}
		}
	}
	
	public int getBorderColor() {
		return mBorderColor;
	}
	
	/**
	 * Switches the child clipping path on or off before rebuilding the background, so both follow
	 * the same radius.
	 */
	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		if (mCornerRadius > 0) enableCornerRadius();
		else clearCornerRadius();
		
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		}
		else {
			if (mBackgroundColor != 0) {
				super.setBackgroundColor(mBackgroundColor);
			}
			else {
				setBackground(null);
			}
		}
	}
	
	public float getCornerRadius() {
		return mCornerRadius;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
		if (mBorderWidth > 0 || mCornerRadius > 0) {
			reloadBackgroundDrawable();
		}
		else {
			if (mBackgroundColor != 0) {
				super.setBackgroundColor(mBackgroundColor);
			}
			else {
				setBackground(null);
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mCornerPath != null) {
			canvas.save();
			
			try { canvas.clipPath(mCornerPath); }
			catch (UnsupportedOperationException e) { } // path clipping may be unsupported
														// on hardware accelerated canvases
			
			super.dispatchDraw(canvas);
			canvas.restore();
		}
		else {
			super.dispatchDraw(canvas);
		}
	}
	
	public void setUserInteractionEnabled(boolean enabled) {
		mUserInteractionEnabled = enabled;
	}
	
	@Override
	public boolean isUserInteractionEnabled() {
		return mUserInteractionEnabled;
	}
	
	public void setDropTouches(boolean drop) {
		mDropsTouches = drop;
	}

	public boolean dropsTouches() {
		return mDropsTouches;
	}
	
	public void setTouchResponder(BKTouchResponder touchResponder) {
		mTouchResponder = touchResponder;
	}

	public BKTouchResponder getTouchResponder() {
		return mTouchResponder;
	}

	public void setScrollsToTop(boolean scrollsToTop) {
		mScrollsToTop = scrollsToTop;
	}

	public boolean scrollsToTop() {
		return mScrollsToTop;
	}

	/**
	 * The owner is set before the recognizer is added. A recognizer added twice receives each
	 * event twice, and remove drops only one occurrence.
	 */
	public void addGestureRecognizer(GestureRecognizer gr) {
		gr.setOwner(this);
		mGestureRecognizers.add(gr);
	}
	
	public void removeGestureRecognizer(GestureRecognizer gr) {
		mGestureRecognizers.remove(gr);
	}
	
	public ArrayList<GestureRecognizer> getGestureRecognizers() {
		return mGestureRecognizers;
	}

    public boolean becomeFirstResponder() {
    	return becomeFirstResponder(this);
    }
    
    public boolean resignFirstResponder() {
    	return resignFirstResponder(this);
    }
    
	/**
	 * Walks up the parent chain, skipping parents that are not BKTouchResponders and responders
	 * with interaction disabled; returns null when none qualifies.
	 */
	public BKTouchResponder getNextResponder() {
		BKTouchResponder nextResponder = null;
		for (ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof BKTouchResponder) {
				BKTouchResponder target = (BKTouchResponder)p;
				if (target.isUserInteractionEnabled()) {
					nextResponder = target;
					break;
				}
			}
		}
		return nextResponder;
	}
    
	public boolean isVisible() {
		return isVisible(this);
	}

	public Rect convertRect(Rect fromRect, View toView) {
		return convertRect(fromRect, this, toView);
	}
	
	/**
	 * Runs the given block once at the next global layout, when the child views
	 * inflated from an XML layout are available.
	 * 
	 * @param onGlobalLayout
	 */

	public void runOnGlobalLayout(final RunBlock onGlobalLayout) {
		// The listener removes itself before running the block, so the block runs once, with a
		// null argument.
		final RunBlock delegate = onGlobalLayout;
		getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
					delegate.run(null);
				}
		});
	}
	
	/**
	 * Returns the view with the given tag, or a new instance of klass when
	 * no such view exists.
	 * 
	 * @param tag
	 * @param klass
	 * @return
	 */

	@SuppressWarnings("unchecked")

	public <T extends View> T findViewWithTag(String tag, Class klass) {
		// View.findViewWithTag searches this view and its descendants. If nothing matches, a new
		// instance is built through klass's declared (Context) constructor but not added to any
		// parent; if that fails, null is returned. A T that does not match throws
		// ClassCastException at the call site.
		View view = findViewWithTag(tag);
		if (view == null) {
			try {
				view = (View)klass.getDeclaredConstructor(new Class[] { Context.class }).newInstance(
					new Object[] { getContext() });
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (T)view;
	}
	
	/**
	 * Iterate children and fill them whose type is matched.
	 * 
	 * @param klass
	 * @return
	 */

	public ArrayList<View> getChildrenKindOfClass(Class klass) {
		// Only direct children are checked, in child order.
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if (klass.isInstance(childView)) {
				views.add(childView);
			}
		}
		return views;
	}

	/**
	 * Shows a simple toast message.
	 * 
	 * @param message
	 */

	public void showMessage(String message) {
		// Escaped newlines in the message are unescaped before showing.
		BKToast toast = new BKToast(BKString.getStringByUnescapingNewline(message));
		toast.show();
	}
	
	/**
	 * Shows the simple alert.
	 * 
	 * @param message A message to show.
	 */
	
	public void alertMessage(String message) {
		// The topmost view controller serves as the dialog Context. The dialog is cancelable, so
		// back dismisses it without any callback.
		Context context = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shows the simple alert with an error code.
	 * 
	 * @param message A message to show.
	 * @param error An error code to show.
	 */
	
	public void alertMessageWithError(String message, int error) {
		final Context context = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The code is appended to the message: "Failed" with 42 becomes "Failed (ERROR=42)".
		message += String.format(" (ERROR=%d)", error);
		builder.setTitle(R.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shows the alert with a block (which behaves such as a delegate or listener).
	 * 
	 * @param message A message to show.
	 * @param onClickOK A delegate block to call when OK is clicked.
	 */
	
	public void alertMessageWithHandler(String message, RunBlock onClickOK) {
		// The block runs only on OK; dismissing with back does not run it.
		final Context context = BKViewController.getTopmostViewController();
		final RunBlock delegate = onClickOK;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert_notify);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				delegate.run(null);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Shows the prompt with a number to identify it. The clicked button is
	 * reported to didClickButtonAtIndex().
	 * 
	 * @param number A number to identify this prompt.
	 * @param title A title to show.
	 * @param message A message to show.
	 * @param cancelButtonTitle A title of a cancel button.
	 * @param otherButtonTitles Titles of other buttons.
	 */
	
	public void promptMessageWithNumber(final int number, String title, String message,
		final String cancelButtonTitle, String... otherButtonTitles) {
		// Button indexes: the cancel button is 0, and the first other title is 1 when a cancel
		// button exists, otherwise 0. For example, cancel "No" with others {"Yes"} reports Yes as
		// 1 and No as 0. The dialog is not cancelable, so a button must be pressed.
		final Context context = BKViewController.getTopmostViewController();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(BKString.getStringByUnescapingNewline(message));
		if (otherButtonTitles != null && otherButtonTitles.length > 0) {
			builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, number);
					dialog.dismiss();
				}
			});
		}
		if (cancelButtonTitle != null) {
			builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					didClickButtonAtIndex(0, number);
					dialog.dismiss();
				}
			});
		}
		if (otherButtonTitles != null) {
			for (int i = 1; i < otherButtonTitles.length; i++) {
				final int buttonIndex = (i + (cancelButtonTitle != null ? 1 : 0));
				builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						didClickButtonAtIndex(buttonIndex, number);
						dialog.dismiss();
					}
				});
			}
		}
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Plays the click sound.
	 */

	public void playClickSound() {
		playSoundEffect(SoundEffectConstants.CLICK);
	}
	
	/**
	 * Use startActivityIndicatorWithStyle(int vBPActivityIndicatorStyle) to start 
	 * animating, which can also be stopped by stopActivityIndicator(). The indicator
	 * is centered in getIndicatorBounds(), which subclasses can override.
	 * @param vBPActivityIndicatorStyle
	 */

	public void startActivityIndicatorWithStyle(int vBPActivityIndicatorStyle) {
		// Reuses the last indicator child found, otherwise creates one sized to the full bounds
		// and adds it; the style applies only to a new indicator. It is then centered on
		// getIndicatorBounds(), using the static setCenter.
		ActivityIndicator indicator = null;
		for (int i = 0; i < getChildCount(); i++) {
			View subview = getChildAt(i);
			if (subview instanceof ActivityIndicator) {
				indicator = (ActivityIndicator)subview;
			}
		}
		if (indicator == null) {
			indicator = new ActivityIndicator(getContext(), null, vBPActivityIndicatorStyle);
			indicator.setLayoutParams(new BKLayoutParams(getBounds()));
			addView(indicator);
		}
		
		indicator.startAnimating();
		
		setCenter(indicator, getIndicatorBounds().getCenter());
	}

	/**
	 * Removes ActivityIndicator children from this view.
	 */
	public void stopActivityIndicator() {
		for (int i = 0; i < getChildCount(); i++) {
			View subview = getChildAt(i);
			if (subview instanceof ActivityIndicator) {
				removeView(subview);
			}
		}
	}
	
	public Rect getIndicatorBounds() {
		return getBounds();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Registers this view for the event during handling, so code reached from handleTouchEvent
		// can find it through getViewForTouchEvent.
		sTouchedViews.put(event, this);
		if (mUserInteractionEnabled && canReceiveTouch()) {
			handleTouchEvent(event);
		}
		sTouchedViews.remove(event);
		// A disabled view returns false, leaving the event unconsumed for its parents; an enabled
		// view returns true even when nothing handled it, so it keeps receiving the gesture.
		return mUserInteractionEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A disabled view intercepts everything, so its children never see touches.
		return mUserInteractionEnabled ? 
			super.onInterceptTouchEvent(event) : 
			true;
	}
	
	@Override
	public boolean canReceiveTouch() {
		BKTouchResponder nextResponder = getNextResponder();
		return ((nextResponder != null && !nextResponder.canReceiveTouch()) ? false :
			mUserInteractionEnabled
		);
	}
	
	@Override
	public void handleTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// ACTION_MASK strips the pointer index. Pointer-down and pointer-up events match no case,
		// so they get no callback and are not forwarded.
		final int pointerAction = action & MotionEvent.ACTION_MASK;
    	boolean touchHandled = false;
    	
    	// Every recognizer sees the event, even after an earlier one handled it, because results
    	// are ORed.
    	for (GestureRecognizer recognizer : BKArrayList.copyArray(mGestureRecognizers)) {
    		touchHandled |= recognizer.onTouchEvent(event);
    	}
    	
		mShouldForwardTouch = false;
		switch (pointerAction) {
		case MotionEvent.ACTION_DOWN:
			if (!touchHandled) touchesBegan(event);
			// Only one begin copy is held at a time; it is stored even when a recognizer handled
			// the down event.
			if (sBeginTouchEvent != null) sBeginTouchEvent.recycle();
			sBeginTouchEvent = MotionEvent.obtain(event);
			break; 
		case MotionEvent.ACTION_UP:
			if (!touchHandled) touchesEnded(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!touchHandled) touchesMoved(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!touchHandled) touchesCancelled(event);
			break;
		}
		// Unhandled touches flagged by the callbacks continue to the next enabled responder up the
		// chain.
		if (mShouldForwardTouch) {
			BKTouchResponder nextResponder = getNextResponder();
			if (nextResponder != null) nextResponder.handleTouchEvent(event);
		}
	}
	
	@Override
	public void cancelTouchEvent(MotionEvent event) {
		mShouldForwardTouch = false;
		touchesCancelled(event);
		if (mShouldForwardTouch) {
			BKTouchResponder nextResponder = getNextResponder();
			if (nextResponder != null) nextResponder.cancelTouchEvent(event);
		}
	}
	
	@Override
	public void touchesBegan(MotionEvent touch) {
		if (!mDropsTouches) {
			if (mTouchResponder != null) {
				mTouchResponder.handleTouchEvent(touch);
			}
			else {
				mShouldForwardTouch = true;
			}
		}
	}
	
	@Override
	public void touchesMoved(MotionEvent touch) {
		if (!mDropsTouches) {
			if (mTouchResponder != null) {
				mTouchResponder.handleTouchEvent(touch);
			}
			else {
				mShouldForwardTouch = true;
			}
		}
	}
	
	@Override
	public void touchesEnded(MotionEvent touch) {
		if (!mDropsTouches) {
			if (mTouchResponder != null) {
				mTouchResponder.handleTouchEvent(touch);
			}
			else {
				mShouldForwardTouch = true;
			}
		}
	}

	@Override
	public void touchesCancelled(MotionEvent touch) {
		if (!mDropsTouches) {
			if (mTouchResponder != null) {
				mTouchResponder.handleTouchEvent(touch);
			}
			else {
				mShouldForwardTouch = true;
			}
		}
	}
		
	/**
	 * Requires an earlier ACTION_DOWN to have set sBeginTouchEvent. Time is measured from that
	 * down to now, within 500 ms, and each axis may move half the slop. With slop 16, a down at
	 * (100, 100) and an up at (107, 95) is a tap; an up at (109, 100) is not.
	 */
	public boolean isSingleTapUp(MotionEvent event) {
		Point locFinish = getLocationInView(event, this);
		Point locBegin = getLocationInView(sBeginTouchEvent, this);
		long timeInterval = (SystemClock.uptimeMillis() - sBeginTouchEvent.getEventTime());
		long maxDuration = 500;
		return (timeInterval <= maxDuration) &&
			!(Math.abs(locFinish.x - locBegin.x) > (mTouchSlop / 2)) &&
			!(Math.abs(locFinish.y - locBegin.y) > (mTouchSlop / 2));
	}
	
	@Override
	public void onAnimationStart() {
		super.onAnimationStart();
	}
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}
	
	@Override
	public boolean handleBackPressed() {
		// The base view does not consume back presses.
		return false;
	}
	
    /**
     * The pending frame is recorded before View.layout. If layout runs onLayout, the pending frame
     * is cleared at once; if not, getFrame keeps returning it until the next onLayout.
     */
    private void changeLayout(int l, int t, int r, int b) {
    	float x = l, y = t;
		float w = r - l;
		float h = b - t;
    	mFrameToChange = new Rect(x, y, w, h);
    	layout(l, t, r, b);
    }
    
    /**
     * Exact specs at the params size are passed as parent specs to ViewGroup.measureChild, which
     * combines them with the child's params and this view's padding.
     */
    private void measureChild(View child) {
    	BKLayoutParams lp = (BKLayoutParams)child.getLayoutParams();
		int widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		measureChild(child, widthSpec, heightSpec);
    }
    
    /**
     * Each axis splits the delta equally among its flexible parts. The right or bottom margin only
     * counts in the divisor, and its share is what x and width leave. For example, a delta of 30
     * with leftMargin|width|rightMargin moves x by 10, grows the width by 10 and leaves 10 to the
     * right margin; width alone takes all 30.
     */
    private void layoutChild(View child, Size sizeToChange) {
    	float x, y, w, h;
    	BKLayoutParams lp = (BKLayoutParams)child.getLayoutParams();
    	x = lp.x;
    	y = lp.y;
    	w = lp.width;
    	h = lp.height;
    	if (mAutoresizesSubview) {
	    	if (sizeToChange.width != 0) {
	    		boolean flexLeft, flexRight, flexWidth;
	    		flexLeft = ((lp.autoresizingMask & BKViewAutoresizingFlexibleLeftMargin) != 0);
	    		flexRight = ((lp.autoresizingMask & BKViewAutoresizingFlexibleRightMargin) != 0);
	    		flexWidth = ((lp.autoresizingMask & BKViewAutoresizingFlexibleWidth) != 0);
	    		int flexC = (flexLeft ? 1 : 0) + (flexRight ? 1 : 0) + (flexWidth ? 1 : 0);
	    		if (flexC > 0) {
	    			if (flexLeft) {
	    				// Shares are floats but stored as ints. For example, a delta of 5 split
	    				// three ways moves x from 10 to about 11.67, and lp.x keeps 11.
	    				x += (sizeToChange.width / flexC);
	    				lp.x = (int)x;
	    			}
	    			if (flexWidth) {
	    				w += (sizeToChange.width / flexC);
	    				lp.width = (int)w;
	    			}
	    		}
	    	}
	    	if (sizeToChange.height != 0) {
	    		boolean flexTop, flexBottom, flexHeight;
	    		flexTop = ((lp.autoresizingMask & BKViewAutoresizingFlexibleTopMargin) != 0);
	    		flexBottom = ((lp.autoresizingMask & BKViewAutoresizingFlexibleBottomMargin) != 0);
	    		flexHeight = ((lp.autoresizingMask & BKViewAutoresizingFlexibleHeight) != 0);
	    		int flexC = (flexTop ? 1 : 0) + (flexBottom ? 1 : 0) + (flexHeight ? 1 : 0);
	    		if (flexC > 0) {
	    			if (flexTop) {
	    				y += (sizeToChange.height / flexC);
	    				lp.y = (int)y;
	    			}
	    			if (flexHeight) {
	    				h += (sizeToChange.height / flexC);
	    				lp.height = (int)h;
	    			}
	    		}
	    	}
    	}
    	// A BKView child is laid out through layout(Rect), so its pending frame is recorded too.
    	layout(child, new Rect(x, y, w, h));
    }

	private void enableCornerRadius() {
		// A fresh path is built, then invalidate redraws the children with the new clip.
		mCornerPath = new Path();
		updateCornerPath();
		invalidate();
	}

	private void clearCornerRadius() {
		mCornerPath = null;
		invalidate();
	}
	
	private void updateCornerPath() {
		// The path uses local coordinates from mFrame's size. Before the first layout that size
		// may be empty; onLayout rebuilds the path once the real size is known.
		RectF rect = new RectF(0, 0, mFrame.width, mFrame.height);
		mCornerPath.reset();
		mCornerPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
	}
	
	private void reloadBackgroundDrawable() {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		// Color 0 gives a transparent fill. A stroke is added only with a positive width and a
		// non-zero color, and is at least 1 px: a width of 0.5 strokes 1 px.
		drawable.setColor(mBackgroundColor);
		if (mCornerRadius > 0) drawable.setCornerRadius(mCornerRadius);
		if (mBorderWidth > 0 && mBorderColor != 0) {
			drawable.setStroke(
				(int)Math.max(mBorderWidth, 1), 
				mBorderColor);
		}
		setBackground(drawable);
	}
	
	// Reaches the private scroll bar drawable of View through reflection.
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    private Object createScrollbar() {
    	Object scrollbar = null;
    	try {
	    	TypedArray a = getContext().obtainStyledAttributes(R.styleable.ScrollBar);
	    	View.class.getDeclaredMethod(
	    		"initializeScrollbars", TypedArray.class).invoke(this, a);
	    	Field f = View.class.getDeclaredField("mScrollCache");
	    	f.setAccessible(true);
	    	Object scrollCache = f.get(this);
	    	f = scrollCache.getClass().getDeclaredField("scrollBar");
	    	f.setAccessible(true);
	    	scrollbar = f.get(scrollCache);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return scrollbar;
    }
    
    /**
     * Failures are ignored, so a missing method leaves that part of the scroll bar at its default
     * drawable.
     */
    private void setScrollBarDrawable(Object scrollBar, String methodName, int resId) {
    	try {
	    	Method m = scrollBar.getClass().getDeclaredMethod(
	    		methodName, new Class[] { Drawable.class });
	    	m.setAccessible(true);
	    	m.invoke(scrollBar, new Object[] {
	    		getResources().getDrawable(resId)
	    	});
    	}
    	catch (Exception ignored) { }
    }
	
	/**
	 * Receives the index reported by promptMessageWithNumber together with the number that
	 * identifies the prompt.
	 */
	protected void didClickButtonAtIndex(int buttonIndex, int number) { }
	
	/**
	 * Releases the resources held by this view.
	 */
	
	@Override
	public void release() { }
	
	/**
	 * Releases the child views of this view.
	 */
	
	public void releaseChildren() {
		// Calls release on direct BKViewBase children only; deeper views are not visited.
		releaseChildren(this);
	}
	
	/**
	 * The constructor must be declared by klass itself, since getDeclaredConstructor ignores
	 * inherited ones; null is returned when creation fails.
	 */
	public static BKView createViewForClass(Class klass, Context context, Rect frame) {
		BKView view = null;
		try {
			view = (BKView)klass.getDeclaredConstructor(
				new Class[] { Context.class, Rect.class }
			).newInstance(new Object[] { context, frame });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
    /**
     * Unlike the instance method, this calls View.layout directly and calls no didChangeSize hook;
     * the mask in the old params is kept.
     */
    public static void setFrame(View view, Rect frame) {
    	int l = (int)frame.x;
		int t = (int)frame.y;
    	int r = (int)(frame.x + frame.width);
    	int b = (int)(frame.y + frame.height);
    	view.layout(l, t, r, b);
    	setLayoutParams(view, frame);

    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setFrame(view, frame);
    	}
    }
    
    /**
     * A plain view with zero width or height is measured with spec 0, which is UNSPECIFIED, and
     * its measured size is used instead.
     */
    public static Rect getFrame(View view) {
    	Rect frame;
    	if (view instanceof BKViewBase) {
    		frame =((BKViewBase)view).getFrame();
    	}
    	else {
	    	float x, y, w, h;
	    	x = view.getLeft();
	    	y = view.getTop();
	    	w = view.getWidth();
	    	h = view.getHeight();
	    	
	    	if (w == 0 || h == 0) {
	    		view.measure(0, 0);
	    		w = view.getMeasuredWidth();
	    		h = view.getMeasuredHeight();
	    	}
	    	
	    	frame = new Rect(x, y, w, h);
    	}
    	return frame;
    }
    
    public static void setBounds(View view, Rect bounds) {
    	// Keeps the view's left and top and applies only the bounds size.
    	int l = view.getLeft();
		int t = view.getTop();
    	int r = (int)(view.getLeft() + bounds.width);
    	int b = (int)(view.getTop() + bounds.height);
    	view.layout(l, t, r, b);
    	setLayoutParams(view, getOrigin(view), bounds.size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setBounds(view, bounds);
    	}
    }
    
    public static Rect getBounds(View view) {
    	Rect bounds;
    	if (view instanceof BKViewBase) {
    		bounds = ((BKViewBase)view).getBounds();
    	}
    	else {
	    	float x = 0, y = 0, w, h;
	    	w = view.getWidth();
	    	h = view.getHeight();
	    	if (w == 0 || h == 0) {
	    		view.measure(0, 0);
	    		w = view.getMeasuredWidth();
	    		h = view.getMeasuredHeight();
	    	}
	    	bounds = new Rect(x, y, w, h);
    	}
    	return bounds;
    }

    public static void setOrigin(View view, Point origin) {
    	// Uses the measured size when the view has no laid-out size yet.
    	int w = view.getWidth();
    	int h = view.getHeight();
    	if (w == 0 || h == 0) {
    		view.measure(0, 0);
    		w = view.getMeasuredWidth();
    		h = view.getMeasuredHeight();
    	}
    	int l = (int)(origin.x);
		int t = (int)(origin.y);
    	int r = (int)(origin.x + w);
    	int b = (int)(origin.y + h);
    	view.layout(l, t, r, b);
    	setLayoutParams(view, origin, getBounds(view).size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setOrigin(view, origin);
    	}
    }
    
    public static Point getOrigin(View view) {
    	Point origin;
    	if (view instanceof BKViewBase) {
    		origin = ((BKViewBase)view).getOrigin();
    	}
    	else {
	    	float x = view.getLeft();
	    	float y = view.getTop();
	    	origin = new Point(x, y);
    	}
    	return origin;
    }
    
    public static void setCenter(View view, Point center) {
    	int w = view.getWidth();
    	int h = view.getHeight();
    	if (w == 0 || h == 0) {
    		view.measure(0, 0);
    		w = view.getMeasuredWidth();
    		h = view.getMeasuredHeight();
    	}
    	// Integer halves are used. For example, width 100 at center x 200 gives l 150 and r 250;
    	// an odd width of 101 at x 50 gives 0 and 100.
    	int l = (int)center.x - w/2;
		int t = (int)center.y - h/2;
    	int r = (int)center.x + w/2;
    	int b = (int)center.y + h/2;
    	view.layout(l, t, r, b);
    	setLayoutParams(view, new Point(l, t), getBounds(view).size());
    	
    	if (BKAnimator.isReadyToAnimate()) {
    		BKAnimator.setCenter(view, center);
    	}
    }
    
    public static Point getCenter(View view) {
    	Point center;
    	if (view instanceof BKViewBase) {
    		center = ((BKViewBase)view).getCenter();
    	}
    	else {
	    	float w = view.getWidth();
	    	float h = view.getHeight();
	    	if (w == 0 || h == 0) {
	    		view.measure(0, 0);
	    		w = view.getMeasuredWidth();
	    		h = view.getMeasuredHeight();
	    	}
	    	float x = view.getLeft() + w/2;
	    	float y = view.getTop() + h/2;
	    	center = new Point(x, y);
    	}
    	return center;
    }

	public static void setHidden(View view, boolean hidden) {
		if (view instanceof BKViewBase) {
			((BKViewBase)view).setHidden(hidden);
		}
		else {
			view.setVisibility((hidden ? View.INVISIBLE : View.VISIBLE));
			sVisibilities.put(view, view.getVisibility());
		}
	}
	
	public static boolean isHidden(View view) {
		// Reads the shared map, so a plain view that went INVISIBLE through alpha 0 still reports
		// its remembered state.
		int visibility = view.getVisibility();
		if (sVisibilities.containsKey(view)) {
			visibility = sVisibilities.get(view);
		}
		return (visibility != View.VISIBLE);
	}
	
	public static void setAlpha(View view, float alpha) {
		// A BKView goes through its overridden setAlpha. A plain view's animated path does not
		// check remembered visibility.
		if (view instanceof BKViewBase) {
			view.setAlpha(alpha);
		}
		else {
			view.setAlpha(alpha);
			if (BKAnimator.isReadyToAnimate()) {
				BKAnimator.setAlpha(view, alpha);
			}
			else {
				if (alpha > 0.0f) {
					int visibility = View.VISIBLE;
					if (sVisibilities.containsKey(view)) {
						visibility = sVisibilities.get(view);
					}
					view.setVisibility(visibility);
				}
				else {
					if (view.getVisibility() != View.INVISIBLE) {
						sVisibilities.put(view, view.getVisibility());
					}
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public static void setTransform(View view, AffineTransform transform) {
	}
    
	public static AffineTransform getTransform(View view) {
		// Plain views always report identity.
		return (view instanceof BKViewBase ? 
			((BKViewBase)view).getTransform() : AffineTransform.identity()
		);
	}
    
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
    	view.setBackground(drawable);
    }
    
    /**
     * Subtracts the view's screen position from the raw touch point. For example, a touch at (300,
     * 500) on a view at (100, 200) gives (200, 300); scrolling is not taken into account.
     */
    public static Point getLocationInView(MotionEvent touch, View view) {
		int location[] = new int[2];
		view.getLocationOnScreen(location); 
    	float x = touch.getRawX() - location[0];
    	float y = touch.getRawY() - location[1];
		return new Point(x, y);
    }
    
    public static void addView(ViewGroup view, View child) {
		removeFromSuperview(child);
		view.addView(child);
    }
    
    public static void addView(ViewGroup view, View child, int index) {
		removeFromSuperview(child);
		view.addView(child, index);
    }
    
	/**
	 * The parent must be a ViewGroup or null for the cast to succeed.
	 */
	public static void removeFromSuperview(View view) {
		ViewGroup parent = (ViewGroup)view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
	}
	
	public static void setAutoresizingMask(View view, int autoresizingMask) {
		// A view whose params are not BKLayoutParams gets empty-frame params first, losing its
		// size, so the mask has somewhere to live.
		if (!(view.getLayoutParams() instanceof BKLayoutParams)) {
			view.setLayoutParams(new BKLayoutParams(new Rect(0, 0, 0, 0)));
		}
		
		((BKLayoutParams)view.getLayoutParams()).autoresizingMask = autoresizingMask;
	}
    
	public static int getAutoresizingMask(View view) {
		return (view.getLayoutParams() instanceof BKLayoutParams ? 
			((BKLayoutParams)view.getLayoutParams()).autoresizingMask : 0);
	}

	/**
	 * @param view
	 * @param frame
	 */
	
	protected static void setLayoutParams(View view, Rect frame) {
		BKLayoutParams lp = new BKLayoutParams(frame);
		if (view.getLayoutParams() instanceof BKLayoutParams) {
			lp.autoresizingMask = ((BKLayoutParams)view.getLayoutParams()).autoresizingMask;
		}
		view.setLayoutParams(lp);
	}
	
	protected static void setLayoutParams(View view, Point origin, Size size) {
		BKLayoutParams params = new BKLayoutParams(origin, size);
		if (view.getLayoutParams() instanceof BKLayoutParams) {
			params.autoresizingMask = ((BKLayoutParams)view.getLayoutParams()).autoresizingMask;
		}

		view.setLayoutParams(params);
	}

	/**
	 * Lays out the view at the given frame, going through layout(Rect) for
	 * a BKView.
	 * 
	 * @param view
	 * @param frame
	 */
	
	protected static void layout(View view, Rect frame) {
		// BKViews go through layout(Rect) so their pending frame is recorded; other views are laid
		// out by edges.
		if (view instanceof BKView) {
			((BKView)view).layout(frame);
		}
		else {
	    	int l = (int)frame.x;
			int t = (int)frame.y;
	    	int r = (int)(frame.x + frame.width);
	    	int b = (int)(frame.y + frame.height);
	    	view.layout(l, t, r, b);
		}
	}
	
	 /**
	  * Recurses down to the leaves and requests layout on each non-ViewGroup descendant.
	  * View.requestLayout also marks every ancestor, so the groups in between are covered as well.
	  */
	 public static void requestLayout(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				requestLayout((ViewGroup)child);
			}
			else {
				child.requestLayout();
			}
		}
	}
	
	/**
	 * All three must hold: VISIBLE, non-zero alpha, and a frame overlapping the parent's bounds.
	 */
	public static boolean isVisible(View view) {
		return (view.getVisibility() == View.VISIBLE &&
			view.getAlpha() != 0.0f &&
			hasVisibleRect(view)
		);
	}
	
	public static boolean hasVisibleRect(View view) {
		// A view without a View parent, such as a detached one, has no visible rect.
		ViewParent parent = view.getParent();
		return (parent instanceof View ? 
			getFrame(view).intersects(getBounds((View)parent)) : 
			false
		);
	}
	
	public static boolean isDescendantOfView(View view, View superview) {
		boolean descent = false;
		// The view itself counts, since the walk starts at it.
		for (View ancestor = view; ancestor != null; ) {
			if (ancestor == superview) {
				descent = true;
				break;
			}
			if (ancestor.getParent() instanceof View) {
				ancestor = (View)ancestor.getParent();
			}
			else {
				ancestor = null;
			}
		}
		return descent;
	}
	
	public static BKView getViewForTouchEvent(MotionEvent eventTouch) {
		// Returns null outside the onTouchEvent call that registered the event.
		return sTouchedViews.get(eventTouch);
	}
    
    public static boolean becomeFirstResponder(View firstResponder) {
    	final View view = firstResponder;
    	// Posted so focus and the keyboard request run later on the UI thread. It returns true at
    	// once, whatever the outcome, and exceptions are swallowed.
    	view.post(new Runnable() {
    		@Override
            public void run() {
    			try {
    				view.requestFocusFromTouch();
    				InputMethodManager imm = (InputMethodManager)BaseKit.getSystemService(
						Context.INPUT_METHOD_SERVICE);
    				imm.showSoftInput(view, 0);
    			}
    			catch (Exception e) { }
            }    		
    	});
    	return true;
    }
    
    public static boolean resignFirstResponder(View firstResponder) {
    	InputMethodManager imm = (InputMethodManager)BaseKit.getSystemService(
			Context.INPUT_METHOD_SERVICE);
    	// Hides the keyboard for the view's window token and always reports true.
    	imm.hideSoftInputFromWindow(firstResponder.getWindowToken(), 0);
    	return true;
    }

	public static Rect convertRect(Rect fromRect, View fromView, View toView) {
		int[] fPos = new int[2];
		int[] tPos = new int[2];
		fromView.getLocationOnScreen(fPos);
		toView.getLocationOnScreen(tPos);
		// Scroll offsets are subtracted so that content coordinates convert. For example, with no
		// scrolling, from a view at screen y 100 to one at y 40, a rect at y 10 becomes y 70; the
		// size is unchanged.
		fPos[0] -= fromView.getScrollX();
		fPos[1] -= fromView.getScrollY();
		tPos[0] -= toView.getScrollX();
		tPos[1] -= toView.getScrollY();
		int left = fPos[0] - tPos[0];
		int top = fPos[1] - tPos[1];
		float x = fromRect.x + left;
		float y = fromRect.y + top;
		float w = fromRect.width;
		float h = fromRect.height;
		return new Rect(x, y, w, h);
	}
	
	public static boolean handleBackPressed(View view) {
		// Views that are not BKViewBase never consume back presses.
		return (view instanceof BKViewBase ? 
			((BKViewBase)view).handleBackPressed() : 
			false
		);
	}
	
	public static void release(View view) {
		if (view instanceof BKViewBase) {
			((BKViewBase)view).release();
		}
	}
	
	public static void releaseChildren(ViewGroup view) {
		// Only direct children are released; their own children are left to them.
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (child instanceof BKViewBase) {
				((BKViewBase)child).release();
			}
		}
	}
}
