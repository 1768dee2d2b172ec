/*
 * A WebView subclass that exposes a frame-based view API. It keeps its own float frame and turns
 * each frame, bounds, origin or center change into an immediate layout() call plus
 * BKView.BKLayoutParams, so the parent's later layout passes agree with it. Page-load events from
 * an internal WebViewClient and scroll changes go to an optional Delegate, and "web:" links become
 * named commands instead of navigations. Border, corner and background are drawn through one
 * GradientDrawable that is rebuilt when those values change. Subclasses extend it through the
 * empty hooks; layoutSubviews runs once on the first global layout, and after that only when a
 * layout follows a size change.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class BKWebView extends VideoEnabledWebView implements BKScrollViewBase {

    /**
     * Extends the scroll delegate, so the same object also receives scrollViewDidScroll from
     * onScrollChanged.
     */
    public interface Delegate extends BKScrollView.Delegate {
        /**
         * The answer is inverted in shouldOverrideUrlLoading: true lets the WebView load the URL
         * and false blocks it. It is never asked about "web:" URLs.
         */
        boolean webViewShouldStartLoadWithURL(BKWebView webView, Uri uri);

        void webViewDidStartLoad(BKWebView webView);

        void webViewDidFinishLoad(BKWebView webView);

        void webViewDidFailLoadWithError(BKWebView webView, int errorCode);

        /**
         * command is the host of a "web:" URL, and params is what URLUtils.parseParams makes of
         * its query.
         */
        void webViewDidRequestToCommand(BKWebView webView, String command, HashMap<String, Object> params);
    }

    /* Constructors */

    public BKWebView(Context context) {
        // A code-created view has no inflation step and so never gets onFinishInflate. The whole
        // init sequence therefore runs here, with an empty frame.
        super(context);

        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;

        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    public BKWebView(Context context, Rect frame) {
        super(context);

        mFrame = frame;
        mUserInteractionEnabled = true;

        // The params carry the frame so that a BKView parent can position this view from it.
        setLayoutParams(new BKView.BKLayoutParams(mFrame));

        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    /**
     * The inflation constructors only record the XML frame and params. The rest of setup waits for
     * onFinishInflate, once the attributes are complete.
     */
    public BKWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        onCreateView(attrs);
    }

    public BKWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;

        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));

        onCreateView(attrs);
    }

    /**
     * Finishes setup for XML-inflated views in the same order as the code constructors, with
     * onInflateView in place of a second onCreateView.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        onInflateView();
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    /**
     * Non-BK params are replaced by zero-frame BKLayoutParams before the mask is stored, so a
     * width and height set through other params do not carry over.
     */
    public void setAutoresizingMask(int autoresizingMask) {
        if (!(getLayoutParams() instanceof BKView.BKLayoutParams)) {
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0, 0, 0, 0)));
        }
        ((BKView.BKLayoutParams) getLayoutParams()).autoresizingMask = autoresizingMask;
    }

    /**
     * Returns 0 when the current params are not BKLayoutParams.
     */
    public int getAutoresizingMask() {
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            return ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        return 0;
    }

    /**
     * Syncs mFrame to the real laid-out position and clears any pending frame left by
     * changeLayout, so getFrame reports the actual geometry again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size changedSize = new Size(0, 0);
        {
            float x = left;
            float y = top;
            float w = (right - left);
            float h = (bottom - top);

            changedSize.width = (w - mFrame.width);
            changedSize.height = (h - mFrame.height);

            mFrame = new Rect(x, y, w, h);
            mFrameToChange = null;
        }

        // layoutSubviews runs here only after the first global layout has already called it, and
        // only when onSizeChanged flagged a new size. The flag is cleared on every pass, so a
        // later layout with an unchanged size skips it.
        if (mSizeChanged && mGlobalLayout) {
            layoutSubviews();
        }
        mSizeChanged = false;
    }

    /**
     * Within one layout() call, onSizeChanged runs before onLayout, so the flag set here is seen
     * by the onLayout that follows.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mSizeChanged = true;
    }

    /**
     * didMoveToSuperview runs on both attach and detach, so an override has to check getParent()
     * to tell the two apart.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        didMoveToSuperview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        didMoveToSuperview();
    }

    /**
     * Installs the client that tracks mLoading and routes navigations to the delegate. An override
     * that skips super loses all of these callbacks.
     */
    protected void onCreateView(AttributeSet attrs) {
        setWebViewClient(new BKWebViewClient());
    }

    protected void onInflateView() {
    }

    protected void initAttributes() {
    }

    protected void initSubviews() {
    }

    protected void layoutSubviews() {
    }

    protected void didMoveToSuperview() {
    }

    /**
     * A one-shot listener: on the first global layout it removes itself, calls layoutSubviews, and
     * then sets mGlobalLayout, which lets onLayout call layoutSubviews on later size changes.
     */
    protected void enableGlobalLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutSubviews();
                mGlobalLayout = true;
            }
        });
    }

    /* NSView */

    public void removeFromSuperview() {
        // Does nothing when the view is not attached.
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    /**
     * Copies the current autoresizing mask into the new params, because otherwise every frame
     * change would drop the mask set through setAutoresizingMask.
     */
    protected void setLayoutParams(Rect frame) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(frame);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    protected void setLayoutParams(Point origin, Size size) {
        BKView.BKLayoutParams params = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams) {
            params.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        }
        setLayoutParams(params);
    }

    /* NSViewGeometry */

    protected Rect getLayoutFrame(Context context, AttributeSet attrs) {
        // Reads android:layout_x/y/width/height as pixel offsets through the BKView_Layout
        // styleable. Any exception gives an all-zero rect, and the TypedArray is recycled on both
        // paths.
        TypedArray attributes = null;
        try {
            attributes = context.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);

            float x = (float)attributes.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
            float y = (float)attributes.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
            float w = (float)attributes.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
            float h = (float)attributes.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);

            return new Rect(x, y, w, h);
        }
        catch (Exception e) {
        }
        finally {
            if (attributes != null)
                attributes.recycle();
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Float values are truncated to ints. For example, x 10.7 with width 100.6 gives left 10 and
     * right (int)111.3 = 111. The layout happens at once, the params stop the next pass from
     * moving the view back, and a ready animator gets the unrounded frame.
     */
    public void setFrame(Rect frame) {
        int l = (int)frame.x;
        int t = (int)frame.y;
        int r = (int)(frame.x + frame.width);
        int b = (int)(frame.y + frame.height);

        changeLayout(l, t, r, b);
        setLayoutParams(frame);

        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setFrame(this, frame);
    }

    /**
     * Between a setter's changeLayout and the next onLayout, the requested frame takes priority,
     * so a read right after a setter sees the new value.
     */
    public Rect getFrame() {
        return (mFrameToChange != null) ? mFrameToChange : mFrame;
    }

    /**
     * Keeps the current origin and applies only the size of bounds; bounds.x and bounds.y are not
     * used.
     */
    public void setBounds(Rect bounds) {
        Rect frame = getFrame();

        int l = (int)frame.x;
        int t = (int)frame.y;
        int r = (int)(frame.x + bounds.width);
        int b = (int)(frame.y + bounds.height);

        changeLayout(l, t, r, b);
        setLayoutParams(getOrigin(), bounds.size());

        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setBounds(this, bounds);
    }

    /**
     * Built from the frame's size alone, so the frame's origin plays no part.
     */
    public Rect getBounds() {
        return new Rect(getFrame().size());
    }

    /**
     * Moves the view without resizing it: right and bottom are the new origin plus the current
     * width and height.
     */
    public void setOrigin(Point origin) {
        Rect frame = getFrame();

        int l = (int)origin.x;
        int t = (int)origin.y;
        int r = (int)(origin.x + frame.width);
        int b = (int)(origin.y + frame.height);

        changeLayout(l, t, r, b);
        setLayoutParams(origin, mFrame.size());

        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setOrigin(this, origin);
    }

    public Point getOrigin() {
        Rect frame = getFrame();

        float x = frame.x;
        float y = frame.y;

        return new Point(x, y);
    }

    /**
     * Half sizes are computed in float before truncation. For example, center (100, 50) with size
     * 31×20 gives left (int)84.5 = 84, right (int)115.5 = 115, top 40 and bottom 60. The params
     * take the truncated left and top but the unrounded size.
     */
    public void setCenter(Point center) {
        Rect frame = getFrame();

        int l = (int)(center.x - frame.width / 2);
        int t = (int)(center.y - frame.height / 2);
        int r = (int)(center.x + frame.width / 2);
        int b = (int)(center.y + frame.height / 2);

        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), frame.size());

        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setCenter(this, center);
    }

    public Point getCenter() {
        Rect frame = getFrame();

        float x = frame.x + frame.width / 2;
        float y = frame.y + frame.height / 2;

        return new Point(x, y);
    }

    /**
     * Resizes from the top-left corner to getSizeThatFits. Here that is the current size, so the
     * call changes the size only when a subclass overrides it.
     */
    public void sizeToFit() {
        Size size = getSizeThatFits();
        Rect frame = getFrame();

        int l = (int)frame.x;
        int t = (int)frame.y;
        int r = (int)(frame.x + size.width);
        int b = (int)(frame.y + size.height);

        changeLayout(l, t, r, b);
        setLayoutParams(new Point(l, t), size);
    }

    public Size getSizeThatFits() {
        return getFrame().size();
    }

    /* NSViewRendering */

    public void setHidden(boolean hidden) {
        // INVISIBLE keeps the view's space. The chosen visibility is stored in
        // BKView.sVisibilities so setAlpha can restore it later.
        setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);

        BKView.sVisibilities.put(this, getVisibility());
    }

    /**
     * The stored visibility wins over the live one. After setHidden(false) followed by
     * setAlpha(0), the view is invisible but this still returns false.
     */
    public boolean isHidden() {
        int visibility = getVisibility();
        if (BKView.sVisibilities.containsKey(this))
            visibility = BKView.sVisibilities.get(this);

        return (visibility != View.VISIBLE);
    }

    /**
     * Outside an animation, alpha 0 makes the view invisible, and any positive alpha restores the
     * visibility last set by setHidden (VISIBLE if none was set). A view hidden with
     * setHidden(true) therefore stays hidden after setAlpha(1).
     */
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);

        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setAlpha(this, alpha);
        }
        else {
            if (alpha > 0) {
                int visibility = View.VISIBLE;
                if (BKView.sVisibilities.containsKey(this))
                    visibility = BKView.sVisibilities.get(this);

                setVisibility(visibility);
            }
            else {
                setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Transforms go only to BKAnimator. Outside an animation this call changes nothing, and
     * getTransform reports identity.
     */
    public void setTransform(AffineTransform transform) {
        if (BKAnimator.isReadyToAnimate()) {
            BKAnimator.setTransform(this, transform);
        }
    }

    public AffineTransform getTransform() {
        if (BKAnimator.isReadyToAnimate())
            return BKAnimator.getTransform(this);

        return AffineTransform.identity();
    }

    /* NSLayoutView */

    public void setBorderWidth(float borderWidth) {
        // The drawable is rebuilt only while a border width or corner radius is positive; the same
        // check guards the color and radius setters.
        mBorderWidth = borderWidth;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        }
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * With no border and no corner, the plain View background color is used. The color is kept
     * either way, so a later border or radius change draws the GradientDrawable with it.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
        } else {
            super.setBackgroundColor(mBackgroundColor);
        }
    }

    /* NSResponder */

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        mUserInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return mUserInteractionEnabled;
    }

    /* Attributes */

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void loadUrl(Uri uri) {
        loadUrl(uri.toString());
    }

    public void loadUrl(Uri uri, HashMap<String, String> extraHeaders) {
        loadUrl(uri.toString(), extraHeaders);
    }

    /**
     * No history URL is given; baseURL resolves the page's relative links.
     */
    public void loadHtmlString(String string, String baseURL) {
        loadDataWithBaseURL(baseURL, string, "text/html", "utf-8", null);
    }

    /**
     * The request's URL is turned into a Uri through its string form, and all of the request's
     * HTTP header fields are sent with the load.
     */
    public void loadRequest(URLRequest request) {
        Uri uri = Uri.parse(request.getURL().toString());
        loadUrl(uri, request.getAllHTTPHeaderField());
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void evaluateJavascript(String javaScriptString) {
        evaluateJavascript(javaScriptString, null);
    }

    // notified of page loading and scrolling
    private Delegate mDelegate;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When interaction is disabled, the event is reported as consumed without reaching
        // WebView. It then neither scrolls the page nor reaches views behind this one.
        boolean handled = mUserInteractionEnabled;

        if (!mUserInteractionEnabled)
            return handled;

        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mDelegate != null)
            mDelegate.scrollViewDidScroll(this);
    }

    /**
     * Width is the view's own width. Height is the WebView content height times the view's scaleY;
     * for example, 2000 at scaleY 1.5 gives 3000.
     */
    @Override
    public Size getContentSize() {
        return new Size(getBounds().width, getContentHeight() * getScaleY());
    }

    /**
     * Returns fixed values: offset, zoom, paging, deceleration and edge checks do not read the
     * WebView's scroll state.
     */
    @Override
    public Point getContentOffset() {
        return new Point(0, 0);
    }

    @Override
    public float getZoomScale() {
        return 1;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    @Override
    public boolean isDecelerating() {
        return false;
    }

    @Override
    public boolean reachesToTop() {
        return false;
    }

    @Override
    public boolean reachesToBottom() {
        return false;
    }

    @Override
    public boolean reachesToPage() {
        return false;
    }

    /**
     * false leaves back handling to the caller; web history is not navigated here.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    public void release() {
    }

    // private members

    private boolean mUserInteractionEnabled;
    /**
     * Last laid-out geometry in pixels, updated only in onLayout.
     */
    private Rect mFrame;
    /**
     * Frame requested by a setter, valid until the next onLayout clears it.
     */
    private Rect mFrameToChange;
    /**
     * Set once the first global layout has run layoutSubviews; it gates the size-change relayouts
     * in onLayout.
     */
    private boolean mGlobalLayout;
    private boolean mSizeChanged;
    /**
     * true from onPageStarted until onPageFinished.
     */
    private boolean mLoading;

    // to draw border and corner
    private int mBackgroundColor;
    private float mBorderWidth;
    private int mBorderColor;
    private float mCornerRadius;

    /**
     * The pending frame is recorded before layout() because layout may call onLayout, which clears
     * it and updates mFrame. In the opposite order the pending frame would stay set after layout.
     */
    private void changeLayout(int l, int t, int r, int b) {
        float x = l, y = t, w = (r - l), h = (b - t);
        mFrameToChange = new Rect(x, y, w, h);
        layout(l, t, r, b);
    }

    /**
     * The stroke needs both a positive width and a non-zero color, and its width is at least 1
     * pixel, truncated: 0.4 becomes 1 and 2.7 becomes 2. A fully transparent color (0) gives no
     * stroke.
     */
    private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        if (mCornerRadius>0)
            drawable.setCornerRadius(mCornerRadius);
        if (mBorderWidth>0 && mBorderColor!=0)
            drawable.setStroke((int)Math.max(mBorderWidth,1), mBorderColor);
        setBackground(drawable);
    }

    /**
     * Turns WebView callbacks into mLoading updates and delegate calls, passing the outer view as
     * the argument.
     */
    private class BKWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            mLoading = true;
            if (mDelegate!=null) {
                mDelegate.webViewDidStartLoad(BKWebView.this);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            mLoading = false;
            if (mDelegate!=null) {
                mDelegate.webViewDidFinishLoad(BKWebView.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (mDelegate!=null) {
                mDelegate.webViewDidFailLoadWithError(BKWebView.this, errorCode);
            }
        }

        /**
         * Returning true cancels the navigation. With a delegate set, every "web:" URL becomes a
         * command and is cancelled, and any other URL loads only when the delegate agrees. Without
         * a delegate, the default WebViewClient behavior applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (mDelegate != null) {
                Uri uri = Uri.parse(url);

                if (uri.getScheme().equals("web")) {
                    mDelegate.webViewDidRequestToCommand(BKWebView.this, uri.getHost(), URLUtils.parseParams(uri.getQuery()));
                    return true;
                }

                return !mDelegate.webViewShouldStartLoadWithURL(BKWebView.this, uri);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
