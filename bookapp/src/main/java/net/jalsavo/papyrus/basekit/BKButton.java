/*
 * A custom-drawn Android button that keeps its title, image, background and title colour per state
 * in integer-keyed maps, filled from layout attributes in onCreateView or through the setters. The
 * enabled, selected, highlighted and pressed flags pick a key, and getObjectForCurrentState
 * resolves each map for the current flags, with fallbacks that end at the normal key 0. onDraw
 * paints the resolved background inside the background insets, then draws the title (with the
 * image beside it when both exist) or the image alone inside the content insets. The touch
 * callbacks set and clear the pressed flag; a release that is still pressed plays the click sound
 * and calls the target's named method by reflection.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusFont;
import net.jalsavo.papyrus.PapyrusFontFactory;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;

public class BKButton extends BKView {

    /**
     * isEnabled and setEnabled read and write this field instead of the platform flag, and state
     * lookup treats false as the disabled bit 2.
     */
    private   boolean                       mEnabled;
    private   boolean                       mSelected;
    private   boolean                       mHighlighted;
    /**
     * Set only by the touch callbacks; state lookup treats it the same as mHighlighted.
     */
    private   boolean                       mPressed;

    private   float                         mLineSpacing;
    private   int                           mNumberOfLines;
    private   BKContentMode                 mScaleMode;
    private   BKContentMode                 mBackgroundScaleMode;
    /**
     * Passed unchanged to the ImageUtils and StringUtils drawing helpers.
     */
    private   boolean                       mActualMode;
    private   BKLineBreakMode               mLineBreakMode;
    private   BKTextAlignment               mTitleAlignment;
    private   Side                          mContentEdgeInsets;
    private   Side                          mBackgroundEdgeInsets;

    private   PapyrusFont                   mTitleFont;

    /**
     * Besides 0, 1, 2 and 4, the lookup also reads combined keys 3 (highlighted and disabled), 5
     * (highlighted and selected) and 6 (disabled and selected), so the setters can store values
     * under those keys too.
     */
    private   HashMap<Integer, String>      mTitles;
    private   HashMap<Integer, Drawable>    mImages;
    private   HashMap<Integer, Drawable>    mBackgrounds;
    private   HashMap<Integer, Integer>     mTitleColors;
    private   TextPaint                     mTextPaint;

    /**
     * Holds a single target and action pair; a later addTargetWithAction replaces the earlier one.
     */
    private   Object                        mTarget;
    private   String                        mAction;

    /**
     * Where the current touch began; touchesMoved measures drift from here, so it must have been
     * set by touchesBegan first.
     */
    private   Point                         mTouchPoint;
    private   int                           mTouchSlop;

    public BKButton(Context context) {
        super(context);
    }

    public BKButton(Context context, Rect frame) {
        super(context, frame);
    }

    public BKButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // State keys: 0 normal, 1 highlighted, 2 disabled, 4 selected
        mTitles = new HashMap<Integer, String>();
        mImages = new HashMap<Integer, Drawable>();
        mBackgrounds = new HashMap<Integer, Drawable>();
        mTitleColors = new HashMap<Integer, Integer>();

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mNumberOfLines = 1;

        mScaleMode = BKContentMode.CENTER;
        mBackgroundScaleMode = BKContentMode.SCALE;
        // Key 0 starts as opaque black, so getTitleColor(0) works and a title always has a colour
        // unless the normal colour is replaced.
        mTitleColors.put(0, Color.argb(255, 0, 0, 0));
        mContentEdgeInsets = new Side(0, 0, 0, 0);
        mBackgroundEdgeInsets = new Side(0, 0, 0, 0);

        // These defaults apply when attrs is null or lacks the font attributes.
        String titleFontName = "monospace";
        float titleTextSize = 14;

        if(attrs != null) {
            // Every attribute is read from this one custom namespace; attributes under other
            // namespaces are ignored here.
            String value, namespace = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus";
            value = attrs.getAttributeValue(namespace, "titleFontName");
            if(value != null) titleFontName = value;
            value = attrs.getAttributeValue(namespace, "titleTextSize");
            // The "pt" suffix is stripped before parsing, so "18pt" and "18" both give 18. Any
            // other suffix, such as "sp", makes parseFloat throw NumberFormatException.
            if(value != null) titleTextSize = Float.parseFloat(value.replace("pt", ""));
            value = attrs.getAttributeValue(namespace, "title");
            if(value != null) mTitles.put(0, value);
            value = attrs.getAttributeValue(namespace, "highlightedTitle");
            if(value != null) mTitles.put(1, value);
            value = attrs.getAttributeValue(namespace, "selectedTitle");
            if(value != null) mTitles.put(4, value);
            value = attrs.getAttributeValue(namespace, "disabledTitle");
            if(value != null) mTitles.put(2, value);
            value = attrs.getAttributeValue(namespace, "image");
            if(value != null) {
                // Images are looked up by name. A name that resolves to null leaves the state
                // unset, so the lookup falls back to another key.
                Drawable image = ImageUtils.getResourceImageNamed(value);
                if(image != null) mImages.put(0, image);
            }
            value = attrs.getAttributeValue(namespace, "highlightedImage");
            if(value != null) {
                Drawable image = ImageUtils.getResourceImageNamed(value);
                if(image != null) mImages.put(1, image);
            }
            value = attrs.getAttributeValue(namespace, "selectedImage");
            if(value != null) {
                Drawable image = ImageUtils.getResourceImageNamed(value);
                if(image != null) mImages.put(4, image);
            }
            value = attrs.getAttributeValue(namespace, "disabledImage");
            if(value != null) {
                Drawable image = ImageUtils.getResourceImageNamed(value);
                if(image != null) mImages.put(2, image);
            }
            // Backgrounds come from resource references, and the default of 0 marks the attribute
            // as absent.
            int resource = attrs.getAttributeResourceValue(namespace, "background", 0);
            if(resource != 0) {
                Drawable image = getResources().getDrawable(resource);
                if(image != null) mBackgrounds.put(0, image);
            }
            resource = attrs.getAttributeResourceValue(namespace, "highlightedBackground", 0);
            if(resource != 0) {
                Drawable image = getResources().getDrawable(resource);
                if(image != null) mBackgrounds.put(1, image);
            }
            resource = attrs.getAttributeResourceValue(namespace, "selectedBackground", 0);
            if(resource != 0) {
                Drawable image = getResources().getDrawable(resource);
                if(image != null) mBackgrounds.put(4, image);
            }
            resource = attrs.getAttributeResourceValue(namespace, "disabledBackground", 0);
            if(resource != 0) {
                Drawable image = getResources().getDrawable(resource);
                if(image != null) mBackgrounds.put(2, image);
            }
            value = attrs.getAttributeValue(namespace, "titleColor");
            if(value != null) mTitleColors.put(0, ColorUtils.getColorFromString(value));
            value = attrs.getAttributeValue(namespace, "highlightedTitleColor");
            if(value != null) mTitleColors.put(1, ColorUtils.getColorFromString(value));
            value = attrs.getAttributeValue(namespace, "selectedTitleColor");
            if(value != null) mTitleColors.put(4, ColorUtils.getColorFromString(value));
            value = attrs.getAttributeValue(namespace, "disabledTitleColor");
            if(value != null) mTitleColors.put(2, ColorUtils.getColorFromString(value));
            value = attrs.getAttributeValue(namespace, "titleAlignment");
            // If this attribute is absent, the alignment stays null and is passed to StringUtils
            // as null.
            if(value != null) mTitleAlignment = BKTextAlignment.parseValue(value);
            value = attrs.getAttributeValue(namespace, "contentMode");
            if(value != null) mScaleMode = BKContentMode.parseValue(value);
        }

        // The parsed size is divided by 15 before it goes into the FontSpec, so the default 14
        // becomes about 0.933.
        FontSpec fontSpec = new FontSpec(titleFontName, titleTextSize/15, Font.WEIGHT_NORMAL, 0, false);
        mTitleFont = (PapyrusFont) PapyrusFontFactory.getInstance().createFont(fontSpec);
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        // Clears the flag that lets Android skip onDraw, so the button's own painting runs.
        setWillNotDraw(false);
        setSoundEffectsEnabled(true);

        ViewConfiguration conf = ViewConfiguration.get(getContext());
        // The touch slop is in pixels, scaled for screen density. touchesMoved compares drift
        // against it.
        mTouchSlop = conf.getScaledTouchSlop();

        // Buttons start enabled; the selected, highlighted and pressed flags start false.
        mEnabled = true;
    }

    public void setTitleFont(PapyrusFont titleFont)
    {
        mTitleFont = titleFont;
        this.invalidate();
    }

    public PapyrusFont getTitleFont()
    {
        return mTitleFont;
    }

    public void setTitleAlignment(BKTextAlignment titleAlignment) {
        mTitleAlignment = titleAlignment;
        this.invalidate();
    }

    public BKTextAlignment getTitleAlignment() {
        return mTitleAlignment;
    }

    public void setNumberOfLines(int numOfLines) {
        mNumberOfLines = numOfLines;
        this.invalidate();
    }

    public int getNumberOfLines() {
        return mNumberOfLines;
    }

    public void setLineBreakMode(BKLineBreakMode lineBreakMode) {
        mLineBreakMode = lineBreakMode;
        this.invalidate();
    }

    public BKLineBreakMode getLineBreakMode() {
        return mLineBreakMode;
    }

    public void setScaleMode(BKContentMode scaleMode) {
        mScaleMode = scaleMode;
        this.invalidate();
    }

    public BKContentMode getScaleMode() {
        return mScaleMode;
    }

    public void setBackgroundScaleMode(BKContentMode scaleMode) {
        mBackgroundScaleMode = scaleMode;
        this.invalidate();
    }

    public BKContentMode getBackgroundScaleMode() {
        return mBackgroundScaleMode;
    }

    public void setContentEdgeInsets(Side contentEdgeInsets) {
        // Inset changes do not trigger a redraw, so the new insets take effect on the next draw.
        mContentEdgeInsets = contentEdgeInsets;
    }

    public Side getContentEdgeInsets() {
        return mContentEdgeInsets;
    }

    public void setBackgroundEdgeInsets(Side backgroundEdgeInsets) {
        mBackgroundEdgeInsets = backgroundEdgeInsets;
    }

    public Side getBackgroundEdgeInsets() {
        return mBackgroundEdgeInsets;
    }

    public void setActualMode(boolean actualMode) {
        mActualMode = actualMode;
    }

    public boolean isActualMode() {
        return mActualMode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // The call to invalidate is needed so the disabled lookup (key 2) is repainted at once.
        setUserInteractionEnabled(enabled);
        this.invalidate();
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
        this.invalidate();
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        this.invalidate();
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    public void setTitle(String title, int state) {
        // Any int is accepted as a key, but only keys 0 to 6 are ever read when drawing. Storing
        // null acts like an unset state, so the lookup falls back.
        mTitles.put(state, title);
        this.invalidate();
    }

    public String getTitle(int state) {
        return mTitles.get(state);
    }

    public void setImageDrawable(Drawable image, int state) {
        mImages.put(state, image);
        this.invalidate();
    }

    public Drawable getImageDrawable(int state) {
        return mImages.get(state);
    }

    public void setBackgroundDrawable(Drawable background, int state) {
        mBackgrounds.put(state, background);
        this.invalidate();
    }

    public Drawable getBackgroundDrawable(int state) {
        return mBackgrounds.get(state);
    }

    public void setTitleColor(int titleColor, int state) {
        mTitleColors.put(state, titleColor);
        this.invalidate();
    }

    public int getTitleColor(int state) {
        // The map value is unboxed, so a state with no colour set throws NullPointerException. Key
        // 0 is safe unless release has cleared the map.
        return mTitleColors.get(state);
    }

    public void addTargetWithAction(Object target, String action) {
        mTarget = target;
        mAction = action;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each map is resolved separately, so a highlighted title can be drawn over the normal
        // background if no highlighted background exists.
        Drawable backgroundImage = getObjectForCurrentState(mBackgrounds, null);
        if(backgroundImage != null) {
            Rect bounds = getBackgroundBounds();
            ImageUtils.drawInRect(backgroundImage, canvas, bounds, mBackgroundScaleMode, mActualMode);
        }

        String text = getObjectForCurrentState(mTitles, null);
        Drawable image = getObjectForCurrentState(mImages, null);

        // An empty title counts as no title, so only the image is drawn.
        if(text != null && text.length() > 0) {
            Rect bounds = getTitleBounds();

            // Black is the last fallback when no key resolves, even after key 0 was removed.
            Integer titleColor = getObjectForCurrentState(mTitleColors, Color.BLACK);
            // Typeface and size are copied from the PapyrusFont's paint on every draw, so
            // setTitleFont takes effect on the next frame.
            mTextPaint.setTypeface(mTitleFont.getPaint().getTypeface());
            mTextPaint.setTextSize(mTitleFont.getPaint().getTextSize());
            mTextPaint.setColor(titleColor);

            if(image != null) {
                // The title and image share the title bounds. The last argument is 5 dp converted
                // to pixels.
                StringUtils.drawInRectWithImage(
                        text, image, canvas, bounds, mTextPaint, mLineSpacing, mLineBreakMode,
                        mTitleAlignment, mNumberOfLines, mScaleMode, mActualMode, DisplayUtils.DP2PX(5));
            }
            else {
                StringUtils.drawInRect(text, canvas, bounds, mTextPaint, mLineSpacing,
                        mLineBreakMode, mTitleAlignment, mNumberOfLines);
            }
        }
        else if(image != null) {
            // With no title, the image alone fills the content-inset rectangle using mScaleMode.
            Rect bounds = getImageBounds();
            ImageUtils.drawInRect(image, canvas, bounds, mScaleMode, mActualMode);
        }
    }

    /**
     * Each side is shrunk by its inset. Bounds (0, 0, 100, 40) with left and right 10 and top and
     * bottom 5 give (10, 5, 80, 30). Nothing is clamped, so insets wider than the view give a
     * negative width.
     */
    protected Rect getBackgroundBounds() {
        Rect bounds = getBounds();
        float x = bounds.x + mBackgroundEdgeInsets.left;
        float y = bounds.y + mBackgroundEdgeInsets.top;
        float w = bounds.width - (mBackgroundEdgeInsets.left+mBackgroundEdgeInsets.right);
        float h = bounds.height - (mBackgroundEdgeInsets.top+mBackgroundEdgeInsets.bottom);
        return new Rect(x, y, w, h);
    }

    /**
     * Uses the same content insets as getTitleBounds, so the image alone and the title occupy the
     * same rectangle.
     */
    protected Rect getImageBounds() {
        Rect bounds = getBounds();
        float x = bounds.x + mContentEdgeInsets.left;
        float y = bounds.y + mContentEdgeInsets.top;
        float w = bounds.width - (mContentEdgeInsets.left+mContentEdgeInsets.right);
        float h = bounds.height - (mContentEdgeInsets.top+mContentEdgeInsets.bottom);
        return new Rect(x, y, w, h);
    }

    protected Rect getTitleBounds() {
        Rect bounds = getBounds();
        float x = bounds.x + mContentEdgeInsets.left;
        float y = bounds.y + mContentEdgeInsets.top;
        float w = bounds.width - (mContentEdgeInsets.left+mContentEdgeInsets.right);
        float h = bounds.height - (mContentEdgeInsets.top+mContentEdgeInsets.bottom);
        return new Rect(x, y, w, h);
    }

    // Looks up the value for the current state, combining state bits
    // (1 highlighted, 2 disabled, 4 selected) and falling back to normal (0).
    private <T>T getObjectForCurrentState(HashMap<Integer, T> array, T defValue) {
        // If no disabled key matches, control falls through to the selected and highlighted checks
        // below, so those values still apply. For example, with a disabled, selected button whose
        // map holds only 0 and 4, key 6 misses, then key 4 is returned.
        if(!mEnabled) {
            if(mPressed || mHighlighted) {
                T object = array.get(3);
                if(object != null) return object;
                object = array.get(2);
                if(object != null) return object;
            }
            else {
                if (mSelected) {
                    T object = array.get(6);
                    if (object != null) return object;
                } else {
                    T object = array.get(2);
                    if (object != null) return object;
                }
            }
        }

        // While pressed, key 5 is tried, then the plain highlight key 1, then 4, so a highlighted
        // value outranks a selected one. Enabled, selected and highlighted with keys {0, 4} gives
        // misses on 5 and 1, then 4.
        if(mSelected) {
            if(mPressed || mHighlighted) {
                T object = array.get(5);
                if(object != null) return object;
                object = array.get(1);
                if(object != null) return object;
                object = array.get(4);
                if(object != null) return object;
            }
            else {
                T object = array.get(4);
                if(object != null) return object;
                object = array.get(4);
                if(object != null) return object;
            }
        }

        // Pressed or highlighted alone tries key 1. Every path then ends at key 0, and then at
        // defValue.
        if(mPressed || mHighlighted) {
            T object = array.get(1);
            if(object != null) return object;
            object = array.get(1);
            if(object != null) return object;
        }

        T object = array.get(0);
        if(object != null) return object;

        return defValue;
    }

    @Override
    public void touchesBegan(MotionEvent touch) {
        // The pressed flag is set at once, but the repaint is scheduled through
        // BaseKit.performBlockAfterDelay with 40 rather than by invalidating directly.
        mTouchPoint = new Point(touch.getX(), touch.getY());
        mPressed = true;
        BaseKit.performBlockAfterDelay(40, new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void touchesMoved(MotionEvent touch) {
        float deltaX = touch.getX() - mTouchPoint.x;
        float deltaY = touch.getY() - mTouchPoint.y;
        // With a slop of 16, a drift of 20 on either axis cancels the press. Only touchesBegan
        // sets the flag again, so moving back inside the slop does not restore it.
        if(Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop) {
            mPressed = false;
            invalidate();
        }
    }

    @Override
    public void touchesEnded(MotionEvent touch) {
        // The action fires only if the touch never drifted beyond the slop and was not cancelled.
        if(mPressed) {
            playClickSound();
            invokeAction();
        }
        // The pressed flag is cleared and the button redrawn whether or not the action ran.
        mPressed = false;
        invalidate();
    }

    @Override
    public void touchesCancelled(MotionEvent touch) {
        mPressed = false;
        invalidate();
    }

    protected void invokeAction() {
        // If no target or action was set, a tap only plays the sound.
        if(mTarget == null || mAction == null) {
            return;
        }
        try {
            // getMethod finds only a public method whose one parameter is declared exactly as
            // View, so a method taking BKButton does not match. Any lookup or invocation exception
            // is printed and swallowed.
            Method method = mTarget.getClass().getMethod(mAction, View.class);
            method.invoke(mTarget, this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setClickAction(View container, String sender, String action) {
        // The container becomes the target. If no view has the tag, nothing happens; if the tagged
        // view is not a BKButton, the cast throws ClassCastException.
        View view = container.findViewWithTag(sender);
        if(view != null) {
            setClickAction(container, (BKButton) view, action);
        }
    }

    public static void setClickAction(Object target, BKButton sender, String action) {
        // Any object can be the target, as long as it has a public method with the given name
        // taking a View.
        sender.addTargetWithAction(target, action);
    }

    @Override
    public void release() {
        super.release();

        // After the maps are cleared, later draws find no title, image or background, and
        // getTitleColor throws for every state.
        mTitles.clear();
        mImages.clear();
        mBackgrounds.clear();
        mTitleColors.clear();
    }
}
