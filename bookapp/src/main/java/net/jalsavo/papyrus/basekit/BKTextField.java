/*
 * An EditText with a frame-based geometry API (frame, bounds, origin, center) layered on standard
 * Android layout, plus helpers for border, corner radius, font and reflection-based callbacks.
 * Geometry setters call changeLayout, which records a pending frame and lays the view out at once.
 * They then store matching BKLayoutParams that keep the existing autoresizing mask, and forward to
 * BKAnimator when an animation group is open. onLayout adopts the laid-out rectangle as mFrame and
 * clears the pending one. Hooks run in a fixed order: onCreateView in every constructor, then
 * onInflateView (inflation only), enableGlobalLayout, initAttributes and initSubviews.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

//============================================================================
// application::BKTextField class
//============================================================================

public class BKTextField extends EditText implements BKViewBase {

    // Instance variables
    private Rect mFrame;                    // Frame
    /**
     * The frame requested by changeLayout, which getFrame reports in place of mFrame; onLayout
     * sets it back to null.
     */
    private Rect mFrameToChange;            // Frame that is to be changed
    private boolean mUserInteractionEnabled;
    /**
     * Set by onSizeChanged and cleared at the end of every onLayout, so layoutSubviews runs only
     * for a layout pass whose size changed.
     */
    private boolean mSizeChanged;
    /**
     * Stays false until the one-shot global layout listener has called layoutSubviews; until then
     * onLayout never calls it.
     */
    private boolean mGlobalLayout;

    /**
     * The font last passed to setFont; when it is null, typeface and text size are left as they
     * are.
     */
    private PapyrusFont mFont;
    /**
     * Border and background state read by reloadBackgroundDrawable; each setter stores its value
     * even when no drawable is rebuilt.
     */
    private float mCornerRadius;
    private float mBorderWidth;
    private int mBorderColor;
    private int mBackgroundColor;


    //======================================================================
    // Basic methods
    //======================================================================

    /**		생성자
     */
    public BKTextField(Context context) {
        // Code-created views run the full hook chain here, because Android invokes onFinishInflate
        // only for inflated views.
        super(context);
        mFrame = new Rect(0, 0, 0, 0);
        mUserInteractionEnabled = true;
        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }


    /**
     * Same chain as the context-only constructor, but the given frame is first installed as
     * BKLayoutParams.
     */
    public BKTextField(Context context, Rect frame) {
        super(context);
        mFrame = frame;
        mUserInteractionEnabled = true;
        setLayoutParams(new BKView.BKLayoutParams(mFrame));
        onCreateView(null);
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }

    /**
     * Inflated views only read their frame and font here; enableGlobalLayout, initAttributes and
     * initSubviews wait for onFinishInflate so that children exist.
     */
    public BKTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }

    /**
     * Same steps as the two-argument XML constructor, with a default style passed to EditText.
     */
    public BKTextField(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        mFrame = getLayoutFrame(context, attrs);
        mUserInteractionEnabled = true;
        setLayoutParams(new BKView.BKLayoutParams(getContext(), attrs));
        onCreateView(attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onInflateView runs before initAttributes, so subclasses can adjust inflated children
        // before their attributes are set up.
        onInflateView();
        enableGlobalLayout();
        initAttributes();
        initSubviews();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


        {
            Size changedSize = new Size(0, 0);
            changedSize.width = (right - left) - mFrame.width;
            changedSize.height = (bottom - top) - mFrame.height;

            // mFrame takes the parent-relative bounds just laid out, e.g. left 10, top 20, right
            // 110, bottom 70 gives Rect(10, 20, 100, 50).
            mFrame = new Rect(left, top, (right - left), (bottom - top));
            // With the pending frame cleared, getFrame falls back to the fresh mFrame.
            mFrameToChange = null;

            // 레이아웃이 변경되어야 할 사유 발생시, layoutSubviews 메서드를 호출한다.
            if (mSizeChanged && mGlobalLayout) {
                layoutSubviews();
            }

            mSizeChanged = false;
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Android calls this during layout before onLayout, so the flag is already set when
        // onLayout checks it.
        mSizeChanged = true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same hook also runs on detach, so overrides are called both when the view enters a
        // window and when it leaves one.
        didMoveToSuperview();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        didMoveToSuperview();
    }


    /**		뷰가 생성될 때 (설계도에 의한 동적 생성 또는 메모리 동적 생성) 호출되는 메서드 ( 오버라이드 해서 사용 )
     */
    protected void onCreateView(AttributeSet attrs)
    {
        // 폰트 속성을 읽어 들인다.
        String fontName = "monospace";
        // Defaults used when attrs is null or lacks the attribute.
        float textSize = 14.0f;

        if (attrs != null) {
            // 폰트 이름을 읽어들인다.
            String value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "fontName");
            if (value != null) fontName = value;

            // 폰트의 크기를 읽어들인다.
            value = attrs.getAttributeValue("http://schemas.android.com/apk/lib/net.jalsavo.papyrus", "textSize");
            // A "pt" suffix is stripped before parsing, so "18pt" and "18" both give 18; other
            // non-numeric text throws NumberFormatException out of the constructor.
            if (value != null) textSize = Float.parseFloat(value.replace("pt", ""));
        }
        // The point size is divided by 15 before it reaches FontSpec, so the default 14 becomes
        // about 0.933.
        FontSpec fontSpec = new FontSpec(fontName, textSize / 15.0f, Font.WEIGHT_NORMAL, 0, false);
        setFont((PapyrusFont) PapyrusFontFactory.getInstance().createFont(fontSpec));
    }


    /**		설계도 대로 인플레이트 된 이후에 호출되는 메서드 ( 오버라이드 해서 사용 )
     */
    protected void onInflateView() {
    }


    /**		뷰가 생성된 후, 추가 속성(변수) 등을 초기화 할 때 호출되는 메서드 (오버라이드 해서 사용)
     */
    protected void initAttributes() {
    }


    /**		뷰가 생성된 후, 서브뷰 등을 초기화 할 때 호출되는 메서드 (오버라이드 해서 사용)
     */
    protected void initSubviews() {
    }

    protected void layoutSubviews() {
    }


    protected void didMoveToSuperview() {
    }


    protected void enableGlobalLayout()
    {
        // The listener acts only on the first global layout after registration.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first keeps the listener one-shot, so later global layouts don't
                // call layoutSubviews from here again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                layoutSubviews();
                // Set after the first layoutSubviews, so onLayout handles resizing only from then
                // on.
                mGlobalLayout = true;
            }
        });
    }

    //----------------------------------------------------------------------
    // Manipulating Hierarchies
    //----------------------------------------------------------------------

    /**		해당 뷰를 슈퍼뷰에서 삭제한다.
     */
    public void removeFromSuperview()
    {
        // The parent is cast to ViewGroup; with no parent nothing happens.
        ViewGroup superView = (ViewGroup)getParent();
        if (superView != null)
            superView.removeView(this);
    }


    //----------------------------------------------------------------------
    // Configuring View Autoresizing Masks
    //----------------------------------------------------------------------

    /**     Autoresizing Mask를 설정한다.
     @param  mask	메스킹할 리사이징 타입
     */
    public void setAutoresizingMask(int mask) {
        // Installs zero-frame BKLayoutParams when the current params are of another type or null,
        // so the mask always has somewhere to be stored.
        if( (getLayoutParams() instanceof BKView.BKLayoutParams) == false)
            setLayoutParams(new BKView.BKLayoutParams(new Rect(0, 0, 0, 0)));

        ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask = mask;
    }


    /**     발급된 Autoresizing Mask를 리턴한다.
     */
    public int getAutoresizingMask() {
        // Returns 0 when no BKLayoutParams are installed.
        if (getLayoutParams() instanceof BKView.BKLayoutParams)
            return ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        else
            return 0;
    }


    //----------------------------------------------------------------------
    // Configuring View Geometry
    //----------------------------------------------------------------------

    /**		뷰의 레이아웃 정보를 설정한다. */
    protected void setLayoutParams(Rect rect) {
        BKView.BKLayoutParams lp = new BKView.BKLayoutParams(rect);
        // Carries the autoresizing mask over, because the new params object would otherwise lose
        // it.
        if (getLayoutParams() instanceof BKView.BKLayoutParams)
            lp.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        setLayoutParams(lp);
    }


    /**		뷰의 레이아웃 정보를 설정한다. */
    protected void setLayoutParams(Point origin, Size size)
    {
        BKView.BKLayoutParams lp = new BKView.BKLayoutParams(origin, size);
        if (getLayoutParams() instanceof BKView.BKLayoutParams)
            lp.autoresizingMask = ((BKView.BKLayoutParams)getLayoutParams()).autoresizingMask;
        setLayoutParams(lp);
    }


    /**		XML 속성에서 Frame 값을 읽어들인다. */
    protected Rect getLayoutFrame(Context context, AttributeSet attrs)
    {
        try
        {
            // Reads layout_x, layout_y, layout_width and layout_height as pixel offsets, each
            // defaulting to 0 when absent.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BKView_Layout);
            float x = array.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_x, 0);
            float y = array.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_y, 0);
            float w = array.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_width, 0);
            float h = array.getDimensionPixelOffset(R.styleable.BKView_Layout_android_layout_height, 0);
            // Recycling happens only on success; any exception yields a zero rect instead.
            array.recycle();
            return new Rect(x, y, w, h);
        }
        catch (Exception e)
        {
            return new Rect(0, 0, 0, 0);
        }
    }


    /**     레이아웃을 처리한다. */
    private void changeLayout(int l, int t, int r, int b)
    {
        float x = l;
        float y = t;
        float w = r - l;
        float h = b - t;

        // Recorded before layout, so getFrame returns the new frame during and after the layout
        // call until onLayout replaces it.
        mFrameToChange = new Rect(x, y, w, h);
        layout(l, t, r, b);
    }


    @Override
    public void setFrame(net.jalsavo.papyrus.sbml.Rect rect)
    {
        // Casting truncates, so Rect(10.6, 20, 100, 50) lays out at left 10, top 20, right 110,
        // bottom 70.
        changeLayout((int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)(rect.y + rect.height));
        // Stores the same frame as layout params, so a later parent layout keeps it.
        setLayoutParams(rect);

        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setFrame(this, rect);
    }

    @Override
    public net.jalsavo.papyrus.sbml.Rect getFrame()
    {
        // A pending frame takes precedence over the last laid-out one.
        return mFrameToChange != null ? mFrameToChange : mFrame;
    }


    @Override
    public void setBounds(net.jalsavo.papyrus.sbml.Rect rect)
    {
        // Keeps the current origin and applies only the new width and height; the rect's own x and
        // y are ignored.
        Rect oldFrame = getFrame();
        changeLayout((int)oldFrame.x, (int)oldFrame.y, (int)(oldFrame.x + rect.width), (int)(oldFrame.y + rect.height));
        setLayoutParams(getOrigin(), rect.size());

        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setBounds(this, rect);
    }


    @Override
    public net.jalsavo.papyrus.sbml.Rect getBounds()
    {
        // Built from the frame's size alone, so the frame's position is not part of the result.
        return new net.jalsavo.papyrus.sbml.Rect(getFrame().size());
    }


    @Override
    public void setOrigin(net.jalsavo.papyrus.sbml.Point point)
    {
        Rect oldFrame = getFrame();
        // Keeps the current width and height and moves the top-left corner to point.
        changeLayout((int)point.x, (int)point.y, (int)(point.x + oldFrame.width), (int)(point.y + oldFrame.height));

        // set layout params
        setLayoutParams(point, mFrame.size());

        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setOrigin(this, point);
    }


    @Override
    public net.jalsavo.papyrus.sbml.Point getOrigin()
    {
        Rect r = getFrame();
        float x = r.x;
        float y = r.y;
        return new net.jalsavo.papyrus.sbml.Point(x, y);
    }


    @Override
    public void setCenter(net.jalsavo.papyrus.sbml.Point center)
    {
        Rect oldFrame = getFrame();
        // Example: center (50, 50) with a 20 by 10 frame gives left 40, top 45, right 60, bottom
        // 55; fractional edges from odd sizes are truncated.
        int l = (int)(center.x - oldFrame.width / 2.0f);
        int t = (int)(center.y - oldFrame.height / 2.0f);
        int r = (int)(center.x + oldFrame.width / 2.0f);
        int b = (int)(center.y + oldFrame.height / 2.0f);
        changeLayout(l, t, r, b);

        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        setLayoutParams(new net.jalsavo.papyrus.sbml.Point(l, t), oldFrame.size());
        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setCenter(this, center);
    }

    @Override
    public net.jalsavo.papyrus.sbml.Point getCenter()
    {
        Rect r = getFrame();
        // Reads the pending frame when one is set, so a center read right after setCenter reflects
        // the requested frame.
        float x = r.x + r.width / 2.0f;
        float y = r.y + r.height / 2.0f;
        return new net.jalsavo.papyrus.sbml.Point(x, y);
    }


    @Override
    public void sizeToFit()
    {
        // getSizeThatFits returns the current frame size, so the view keeps its size and only
        // re-applies layout and params at its origin.
        Size size = getSizeThatFits();
        Rect r = getFrame();
        int l = (int)r.x;
        int t = (int)r.y;
        int rr = (int)(r.x + size.width);
        int b = (int)(r.y + size.height);
        changeLayout(l, t, rr, b);

        setLayoutParams(new net.jalsavo.papyrus.sbml.Point(l, t), size);
    }


    @Override
    public net.jalsavo.papyrus.sbml.Size getSizeThatFits()
    {
        Rect r = getFrame();
        return r.size();
    }

    //----------------------------------------------------------------------
    // Configuring View Rendering Properties
    //----------------------------------------------------------------------
    @Override
    public void setHidden(boolean hide)
    {
        // Hidden maps to INVISIBLE rather than GONE, so the view still takes up space.
        setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        // Recorded in BKView's shared map so that setAlpha can restore this state and isHidden can
        // report it while alpha forces INVISIBLE.
        BKView.sVisibilities.put(this, getVisibility());
    }

    @Override
    public boolean isHidden()
    {
        int visibility = getVisibility();
        // The recorded state wins over the current visibility, which setAlpha(0) may have changed.
        if (BKView.sVisibilities.containsKey(this))
            visibility = BKView.sVisibilities.get(this);

        return !(visibility == View.VISIBLE);
    }

    @Override
    public void setAlpha(float alpha)
    {
        super.setAlpha(alpha);

        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        if (BKAnimator.isReadyToAnimate()) {
            // While an animation group is open, the alpha goes to BKAnimator and visibility is
            // left untouched.
            BKAnimator.setAlpha(this, alpha);
            return;
        }

        // A positive alpha restores the state recorded by setHidden, or VISIBLE if none was
        // recorded; zero or negative alpha makes the view INVISIBLE.
        if (alpha > 0.0f) {
            int visibility = View.VISIBLE;
            if (BKView.sVisibilities.containsKey(this))
                visibility = BKView.sVisibilities.get(this);

            setVisibility(visibility);
        }
        else {
            setVisibility(INVISIBLE);
        }
    }


    /**
     * The transform reaches BKAnimator only inside an animation group; otherwise nothing is
     * applied, and getTransform reports identity.
     */
    @Override
    public void setTransform(AffineTransform tx)
    {
        // BKAnimator 클래스를 이용해 애니메이션 그룹화를 한다.
        if (BKAnimator.isReadyToAnimate())
            BKAnimator.setTransform(this, tx);
    }

    @Override
    public AffineTransform getTransform()
    {
        return AffineTransform.identity();
    }


    //
    // Rounding Corners and Adding Shadows
    //
    public void setBorderWidth(float width)
    {
        mBorderWidth = width;
        // The drawable is rebuilt only while border width or corner radius is positive; otherwise
        // the value is just stored.
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
    }


    public float getBorderWidth()
    {
        return mBorderWidth;
    }


    public void setBorderColor(int color)
    {
        mBorderColor = color;
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
    }


    public int getBorderColor()
    {
        return mBorderColor;
    }


    public void setCornerRadius(float cornerRadius)
    {
        mCornerRadius = cornerRadius;
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
    }


    public float getCornerRadius()
    {
        return mCornerRadius;
    }


    @Override
    public void setBackgroundColor(int color)
    {
        mBackgroundColor = color;
        // With no border and no radius, the plain View background color is used; otherwise the
        // color goes into the rebuilt GradientDrawable.
        if (mBorderWidth > 0 || mCornerRadius > 0) reloadBackgroundDrawable();
        else super.setBackgroundColor(mBackgroundColor);
    }


    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        // Stored here and returned by isUserInteractionEnabled; nothing else in this class reads
        // it.
        mUserInteractionEnabled = userInteractionEnabled;
    }


    public boolean isUserInteractionEnabled()
    {
        return mUserInteractionEnabled;
    }

    public boolean becomeFirstResponder()
    {
        // Delegates to BKView's shared first-responder handling.
        return BKView.becomeFirstResponder(this);
    }

    public boolean resignFirstResponder()
    {
        return BKView.resignFirstResponder(this);
    }


    public void setFont(PapyrusFont font)
    {
        mFont = font;
        if (mFont != null)
        {
            setTypeface(mFont.getTypeface());
            // The paint's pixel text size is truncated to int, converted by DisplayUtils.PX2DP and
            // applied as dp, so 27.9 px enters the conversion as 27.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayUtils.PX2DP((int)mFont.getPaint().getTextSize()));
        }
    }


    public PapyrusFont getFont()
    {
        return mFont;
    }


    public void setDisabledTextColor(int textColor)
    {
    }


    public void setTextAlignment(BKView.BKTextAlignment alignment)
    {
        // Left and Right map to the direction-aware text start and end; any other value, null
        // included, centers the text.
        if (alignment == BKView.BKTextAlignment.Left)
            setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        else if (alignment == BKView.BKTextAlignment.Right)
            setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        else
            setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }


    public BKView.BKTextAlignment getTextAlignment2()
    {
        // Any alignment other than text start or end, such as inherit or gravity, reads back as
        // Center.
        int a = getTextAlignment();
        if (a == View.TEXT_ALIGNMENT_TEXT_START)
            return BKView.BKTextAlignment.Left;
        else if (a == View.TEXT_ALIGNMENT_TEXT_END)
            return BKView.BKTextAlignment.Right;

        return BKView.BKTextAlignment.Center;
    }


    public void setReturnKeyType(int returnKeyType)
    {
        // The value replaces the whole imeOptions, flags included.
        setImeOptions(returnKeyType);
    }


    public int getReturnKeyType()
    {
        return getImeOptions();
    }


    /**		뷰를 해제한다.
     */
    @Override
    public void release()
    {
    }


    /**     텍스트의 값이 변경되었을 때 호출되는 콜백을 등록하다.
     @param  view    콜백을 포함하는 뷰
     @param  tag     콜백의 태그
     @param  action  콜백
     */
    public static void setTextChangeAction(final View view, Object tag, String action) {
        // findViewWithTag searches view and its descendants. No match registers nothing, and a
        // match that is not a BKTextField throws ClassCastException.
        final BKTextField sender = (BKTextField) view.findViewWithTag(tag);
        if (sender != null) setTextChangeAction(view, sender, action);
    }

    public static void setTextChangeAction(final View view, final BKTextField sender, final String action)
    {
        // Each call adds another watcher, and earlier registrations stay active.
        sender.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    // The action is looked up by name on every text change, including programmatic
                    // setText. It must be a public method of view taking one View. Lookup and
                    // invocation failures are logged.
                    Method m = view.getClass().getMethod(action, new Class<?>[] {View.class});
                    m.invoke(view, (View) sender);
                }
                catch (Exception e) {
                    Log.e("BKTextField", "Text change action failed: " + action, e);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }


    /**     엔터 키가 눌렸을 때 호출되는 콜백을 등록한다.
     @param  view    콜백을 포함하는 뷰
     @param  tag     콜백의 태그
     @param  action  콜백
     */
    public static void setEnterKeyAction(final View view, Object tag, String action) {
        // Same lookup rules as setTextChangeAction.
        final BKTextField sender = (BKTextField)view.findViewWithTag(tag);
        if (sender != null) setEnterKeyAction(view, sender, action);
    }


    public static void setEnterKeyAction(final View view, final BKTextField sender, final String action)
    {
        // setOnKeyListener replaces any previous key listener, so only the latest enter action
        // stays active.
        sender.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers the action, so one press runs it once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    try {
                        // getMethod finds only public methods, inherited ones included, that take
                        // exactly one View; v is the field itself.
                        Method m = view.getClass().getMethod(action, new Class<?>[] {View.class});
                        m.invoke(view, v);
                    }
                    catch (Exception e) {
                        Log.e("BKTextField", "Enter key action failed: " + action, e);
                    }
                }
                // Returning false leaves the event unconsumed, so the EditText's own Enter
                // handling still runs.
                return false;
            }
        });
    }


    //----------------------------------------------------------------------
    // Backbutton methods
    //----------------------------------------------------------------------

    //
    // Back 버튼 눌리움을 핸들링한다.
    //
    @Override
    public boolean handleBackPressed()
    {
        // Returning false leaves the back press unhandled by this field.
        return false;
    }


    //======================================================================
    // Internal methods
    //======================================================================

    private void reloadBackgroundDrawable()
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        // The radius is applied only when positive.
        if (mCornerRadius > 0) drawable.setCornerRadius(mCornerRadius);
        // A stroke is drawn only when width is positive and color is not fully transparent. Widths
        // below 1 are raised to 1 and then truncated, so 0.5 becomes 1 and 2.7 becomes 2.
        if (mBorderWidth > 0 && mBorderColor != Color.TRANSPARENT)
            drawable.setStroke((int)Math.max(mBorderWidth, 1), mBorderColor);
        // Replaces any previous background, including one set through setBackgroundColor.
        setBackground(drawable);
    }

}
