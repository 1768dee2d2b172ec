/*
 * Shows a multiple-choice question: a list of choices, an optional number label to the left, and
 * optional blank text above. It marks the selected choice, and can mark the correct one, by
 * drawing images over the choice symbols. recalcLayout fills the per-choice rectangles used by
 * onDraw and by tap hit-testing, and resizes the view's own frame. Setters relayout immediately
 * unless the layout is locked; setObject locks it, applies every property, and then commitLayout
 * relayouts once. A tap toggles the selected index, which is exposed as the "choice" state
 * parameter and compared with the "answer" property, given as "choice-N".
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.GestureRecognizer;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.TapGestureRecognizer;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusChoicesView extends PapyrusInputControl
{
    /**
     * Estimates the size before any view exists, with the same measurements as recalcLayout.
     * Example: paragraph spacing 8, two choices each 100 wide and 20 high, no number and no blank
     * text: height (20+8)+(20+8)+2*8 = 72, width 100+2*8 = 116.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds)
    {
        ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);
        String blankText = helper.valueForProperty("blank-text", null);
        String number = helper.valueForProperty("number", null);
        PapyrusFont font = helper.resolveFontForProperty("font", "1");

        float lineSpacing = helper.resolveLengthForProperty("line-spacing");
        BKView.BKLineBreakMode lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", BKView.BKLineBreakMode.WordWrapping);

        Size boundary = bounds.size();

        float paragraphSpacing = helper.getParagraphSpacing();
        float guardSpacing = paragraphSpacing;
        float labelWidth = 0.0f;
        float labelSpacing = 0.0f;
        float maxChoiceWidth = 0.0f;
        float maxChoiceHeight = 0.0f;

        if (number != null) {
            Size labelSize = PapyrusObjectView.getSizeForLabel(number, font, lineSpacing, lineBreakMode, 0, helper);
            labelWidth = labelSize.width;
            // Leaves a fixed 10dp gap between the number label and the choices, converted to
            // pixels. The choice text then wraps in the narrowed width.
            labelSpacing = DisplayUtils.DP2PX(10.0f);
            boundary.width -= labelWidth + labelSpacing;
        }

        for (PapyrusChoice choice : choices) {
            Size size = StringUtils.getBoundingSize(choice.getFullText(), boundary, font.getPaint(),
                    lineSpacing, lineBreakMode, 0);
            maxChoiceWidth = Math.max(maxChoiceWidth, size.width);
            // Each choice adds its height plus paragraph spacing, so the total also counts spacing
            // after the last choice.
            maxChoiceHeight += size.height + paragraphSpacing;
        }

        float fullWidth = labelWidth + labelSpacing + maxChoiceWidth;
        float fullHeight = maxChoiceHeight;
        if (blankText != null) {
            Size blankSize = StringUtils.getBoundingSize(blankText, boundary, font.getPaint(),
                    lineSpacing, lineBreakMode, 0);
            fullHeight += blankSize.height + paragraphSpacing;
        }
        // The guard margin equals the paragraph spacing and is added on both sides in each
        // direction.
        fullWidth += 2 * guardSpacing;
        fullHeight += 2 * guardSpacing;
        return new Size(fullWidth, fullHeight);
    }

    private Rect mBoundary;
    private String mBlankText;
    private String mNumber;
    private String mAnswer;
    private float mParagraphSpacing;
    private float mLineSpacing;
    private PapyrusFont mFont;
    private int mTextColor;
    private BKView.BKLineBreakMode mLineBreakMode;

    /**
     * Parallel to mChoiceRects and mSymbolRects; recalcLayout rebuilds both lists in the same
     * order as this one.
     */
    private ArrayList<PapyrusChoice> mChoiceArray;
    private ArrayList<Rect> mChoiceRects;
    /**
     * Each symbol rect shares its choice rect's origin but covers only the symbol text, so the
     * choice and answer images sit over the symbol.
     */
    private ArrayList<Rect> mSymbolRects;
    /**
     * While true, setters skip the relayout. lockLayout sets it, and commitLayout clears it.
     */
    private boolean mLockLayout;
    /**
     * Zero-based index of the selected choice, or BaseKit.NotFound when nothing is selected.
     */
    private int mChoiceIndex;
    private PapyrusImage mChoiceImage;
    private PapyrusImage mAnswerImage;
    private boolean mShowsAnswer;

    public PapyrusChoicesView(Context context, Rect frame)
    {
        super(context, frame);
    }

    protected void initAttributes()
    {
        super.initAttributes();

        // Clears the will-not-draw flag so that Android calls onDraw for this view.
        setWillNotDraw(false);

        mChoiceArray = new ArrayList<>();
        mChoiceRects = new ArrayList<>();
        mSymbolRects = new ArrayList<>();
        mTextColor = Color.argb(0xFF, 0, 0, 0);
        mLineBreakMode = BKView.BKLineBreakMode.WordWrapping;
        // 2147483646 marks "no choice selected"
        mChoiceIndex = BaseKit.NotFound;

        initTapRecognizer();
    }

    protected void initTapRecognizer()
    {
        TapGestureRecognizer recognizer = new TapGestureRecognizer();
        // The action is named by a string and invoked on this view. Setting the delegate lets
        // gestureRecognizerShouldReceiveTouch filter touches.
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        addGestureRecognizer(recognizer);
    }

    protected void onDraw(Canvas canvas)
    {
        // Requires mFont, which setObject sets. The paint's color is swapped for the text color
        // and restored after the text, so the images and any other user of this paint see the
        // original color.
        int savedColor = mFont.getPaint().getColor();
        mFont.getPaint().setColor(mTextColor);

        if (mBlankText != null) {
            Point point = getOriginForBlankText();
            StringUtils.drawAtPoint(mBlankText, canvas, point, mFont.getPaint());
        }

        if (mNumber != null) {
            Point point = getOriginForNumber();
            StringUtils.drawAtPoint(mNumber, canvas, point, mFont.getPaint());
        }

        for (int index = 0; index < mChoiceArray.size(); index++) {
            PapyrusChoice choice = mChoiceArray.get(index);
            // Relies on mChoiceRects having one rect per choice, which recalcLayout establishes.
            Rect rect = mChoiceRects.get(index);
            StringUtils.drawInRect(choice.getFullText(), canvas, rect, mFont.getPaint(),
                    mLineSpacing, mLineBreakMode, BKView.BKTextAlignment.Left, 0);
        }

        mFont.getPaint().setColor(savedColor);

        if (mChoiceIndex != BaseKit.NotFound && mChoiceImage != null) {
            // Skips a selection whose index has no laid-out symbol rect.
            if (mChoiceIndex < mSymbolRects.size()) {
                Rect choiceRect = mSymbolRects.get(mChoiceIndex);
                ImageUtils.drawInRect(mChoiceImage.getDrawable(), canvas, choiceRect,
                        BKView.BKContentMode.SCALE, false);
            }
        }

        if (mShowsAnswer && mAnswerImage != null) {
            // The answer pattern accepts only numbers from 1 upward, so this index is never
            // negative. An answer beyond the last choice is skipped by the size check.
            int answerIndex = getAnswerIndex();
            if (answerIndex < mSymbolRects.size()) {
                Rect choiceRect = mSymbolRects.get(answerIndex);
                ImageUtils.drawInRect(mAnswerImage.getDrawable(), canvas, choiceRect,
                        BKView.BKContentMode.SCALE, false);
            }
        }
    }

    protected void didMoveToSuperview()
    {
        // Lays out only once attached, which covers the case where commitLayout ran before the
        // view had a parent.
        if (getParent() != null) {
            recalcLayout();
            invalidate();
        }
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        // recalcLayout needs mFont and mBoundary, which are set only after the choices are added.
        // Holding the lock keeps addChoice and the setters from laying out before those exist, and
        // it also avoids one relayout per property.
        lockLayout();

        ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);
        for (PapyrusChoice choice : choices) {
            addChoice(choice);
        }

        setBlankText(valueForProperty("blank-text", null));
        setNumber(valueForProperty("number", null));
        setAnswer(valueForProperty("answer", null));
        setChoiceImage(imageForProperty("choice-image", false));
        setAnswerImage(imageForProperty("answer-image", false));

        setFont(helper.resolveFontForProperty("font", "1"));
        setBoundary(helper.getBoundary());
        setParagraphSpacing(helper.getParagraphSpacing());
        setLineSpacing(helper.resolveLengthForProperty("line-spacing"));
        setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLineBreakMode));
        setTextColor(helper.colorForProperty("text-color", mTextColor));

        commitLayout();
    }

    protected void recalcLayout()
    {
        // Width left for the choice text; reduced below when a number label is present.
        Size boundary = mBoundary.size();

        float guardSpacing = mParagraphSpacing;
        float labelWidth = 0.0f;
        float labelSpacing = 0.0f;
        float maxChoiceWidth = 0.0f;
        float fullWidth = 0.0f;
        float fullHeight = 0.0f;

        if (mBlankText != null) {
            Size size = StringUtils.getBoundingSize(mBlankText, mBoundary.size(), mFont.getPaint(),
                    mLineSpacing, mLineBreakMode, 0);
            // Blank text takes the top band, and the choices start below it.
            fullHeight = size.height + mParagraphSpacing;
        }

        if (mNumber != null) {
            Size size = StringUtils.getBoundingSize(mNumber, mBoundary.size(), mFont.getPaint(),
                    mLineSpacing, mLineBreakMode, 0);
            labelWidth = size.width;
            labelSpacing = DisplayUtils.DP2PX(10.0f);
            boundary.width -= labelWidth + labelSpacing;
        }

        mChoiceRects.clear();
        mSymbolRects.clear();

        for (PapyrusChoice choice : mChoiceArray) {
            Size fullSize = StringUtils.getBoundingSize(choice.getFullText(), boundary, mFont.getPaint(),
                    mLineSpacing, mLineBreakMode, 0);
            Size symbolSize = StringUtils.getBoundingSize(choice.getSymbol(), boundary, mFont.getPaint(),
                    mLineSpacing, mLineBreakMode, 0);
            // All choices share one x. Each y is advanced by the previous choice's height plus
            // spacing. Example: guard 8 with blank text 20 high gives a first choice y of 20+8+8 =
            // 36.
            mChoiceRects.add(new Rect(labelWidth + labelSpacing + guardSpacing,
                    fullHeight + guardSpacing,
                    fullSize.width, fullSize.height));
            mSymbolRects.add(new Rect(labelWidth + labelSpacing + guardSpacing,
                    fullHeight + guardSpacing,
                    symbolSize.width, symbolSize.height));
            maxChoiceWidth = Math.max(maxChoiceWidth, fullSize.width);
            fullHeight += fullSize.height + mParagraphSpacing;
        }

        fullWidth = labelWidth + labelSpacing + maxChoiceWidth;
        float originX = mBoundary.x;
        // The vertical origin follows the object's frame. The horizontal origin defaults to the
        // boundary's left edge.
        float originY = getObject().getFrame().y;

        if (mBlankText != null) {
            // Shifts the view left of the object's x by the amount the content is wider than half
            // the object's width, then clamps it inside the boundary. Example: object x 300, width
            // 40, content 120: 300-(120-20) = 200. The upper clamp is applied last, so it wins
            // when the content is wider than the boundary.
            originX = getObject().getFrame().x - Math.max(fullWidth - getObject().getFrame().width / 2.0f, 0.0f);
            originX = Math.max(originX, mBoundary.x + labelSpacing);
            originX = Math.min(originX, mBoundary.getMaxX() - labelSpacing - fullWidth);
        }

        fullWidth += 2 * guardSpacing;
        fullHeight += 2 * guardSpacing;

        setFrame(new Rect(originX, originY, fullWidth, fullHeight));
    }

    protected Point getOriginForBlankText()
    {
        // Places the blank text at the object's x relative to this view, which undoes the left
        // shift made in recalcLayout.
        float x = getObject().getFrame().x - getFrame().x;
        float y = 0.0f;
        return new Point(x, y);
    }

    protected Point getOriginForNumber()
    {
        // The number is aligned with the top of the first choice at the left edge. With no choices
        // it falls back to the origin.
        if (mChoiceRects.size() > 0) {
            Rect choiceRect = mChoiceRects.get(0);
            float x = 0.0f;
            float y = choiceRect.y;
            return new Point(x, y);
        } else {
            return new Point(0.0f, 0.0f);
        }
    }

    protected int getAnswerIndex()
    {
        if (mAnswer != null) {
            // "choice-3" gives index 2; an answer that does not match the pattern gives
            // BaseKit.NotFound.
            String num = BKString.searchStringWithPattern(mAnswer, "choice-([1-9][0-9]*)", 1);
            if (num != null) {
                return BKString.getIntegerValue(num) - 1;
            }
        }

        return BaseKit.NotFound;
    }

    public void setBoundary(Rect boundary)
    {
        mBoundary = boundary;
    }

    public Rect getBoundary()
    {
        return mBoundary;
    }

    public void setParagraphSpacing(float paragraphSpacing)
    {
        mParagraphSpacing = paragraphSpacing;
    }

    public float getParagraphSpacing()
    {
        return mParagraphSpacing;
    }

    public void setLineSpacing(float lineSpacing)
    {
        mLineSpacing = lineSpacing;
    }

    public float getLineSpacing()
    {
        return mLineSpacing;
    }

    public void setBlankText(String blankText)
    {
        mBlankText = blankText;

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public String getBlankText()
    {
        return mBlankText;
    }

    public void setNumber(String number)
    {
        mNumber = number;

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public String getNumber()
    {
        return mNumber;
    }

    public void setAnswer(String answer)
    {
        mAnswer = answer;
    }

    public String getAnswer()
    {
        return mAnswer;
    }

    public void setChoiceImage(PapyrusImage choiceImage)
    {
        // Releases the previous image before retaining the new one; release() balances the last
        // retain.
        releaseImage(mChoiceImage);
        mChoiceImage = retainImage(choiceImage);

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public PapyrusImage getChoiceImage()
    {
        return mChoiceImage;
    }

    public void setAnswerImage(PapyrusImage answerImage)
    {
        releaseImage(mAnswerImage);
        mAnswerImage = retainImage(answerImage);

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public PapyrusImage getAnswerImage()
    {
        return mAnswerImage;
    }

    public void setFont(PapyrusFont font)
    {
        // Only triggers a redraw; the new font's metrics reach the rects at the next recalcLayout.
        mFont = font;
        invalidate();
    }

    public PapyrusFont getFont()
    {
        return mFont;
    }

    public void setLineBreakMode(BKView.BKLineBreakMode lineBreakMode)
    {
        // Takes effect at the next layout and draw; this setter triggers neither.
        mLineBreakMode = lineBreakMode;
    }

    public BKView.BKLineBreakMode getLineBreakMode()
    {
        return mLineBreakMode;
    }

    public void setTextColor(int textColor)
    {
        mTextColor = textColor;
        invalidate();
    }

    public int getTextColor()
    {
        return mTextColor;
    }

    public void resetChoices()
    {
        mChoiceArray.clear();

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public void addChoice(PapyrusChoice choice)
    {
        mChoiceArray.add(choice);

        if (!mLockLayout) {
            recalcLayout();
            invalidate();
        }
    }

    public void lockLayout()
    {
        mLockLayout = true;
    }

    public void commitLayout()
    {
        // Without a parent the relayout waits for didMoveToSuperview. The lock is cleared either
        // way, so later setters relayout at once.
        if (getParent() != null) {
            recalcLayout();
            invalidate();
        }

        mLockLayout = false;
    }

    public void setStateParams(HashMap<String, Object> params)
    {
        // Without a "choice" key the current selection stays. The value is a zero-based index,
        // matching what getStateParams writes.
        Number number = BKHashMap.getNumberForKey(params, "choice");
        if (number != null) {
            mChoiceIndex = number.intValue();
        }

        invalidate();
    }

    public void resetStateParams()
    {
        mChoiceIndex = BaseKit.NotFound;

        invalidate();
    }

    public HashMap<String, Object> getStateParams()
    {
        if (mChoiceIndex != BaseKit.NotFound) {
            // The double-brace initializer creates an anonymous HashMap subclass. With no
            // selection null is returned instead of a map.
            return new HashMap<String, Object>() {
                {
                    put("choice", mChoiceIndex);
                }
            };
        } else {
            return null;
        }
    }

    public void setAnswerVisible(boolean answerVisible)
    {
        mShowsAnswer = answerVisible;

        invalidate();
    }

    public boolean isRightAnswer()
    {
        // Compares against "choice-N" with N one more than the index, so index 1 matches
        // "choice-2".
        String answer = String.format("choice-%d", mChoiceIndex + 1);
        return mAnswer != null && mAnswer.equals(answer);
    }

    public boolean isWrongAnswer()
    {
        String answer = String.format("choice-%d", mChoiceIndex + 1);
        // The exact negation of isRightAnswer, so a missing answer always counts as wrong.
        return mAnswer == null || !mAnswer.equals(answer);
    }

    public boolean gestureRecognizerShouldReceiveTouch(GestureRecognizer gestureRecognizer, MotionEvent touch)
    {
        Point location = gestureRecognizer.getLocationInView(this);
        // Grows each hit area by half the paragraph spacing, so neighbouring areas meet in the
        // gap. Example: spacing 8, a rect at y 36, 20 high, hits 32 to 60, and the next choice at
        // y 64 hits from 60.
        float edgeInsets = mParagraphSpacing / 2;
        for (int index = 0; index < mChoiceArray.size(); index++) {
            Rect rect = mChoiceRects.get(index);
            if (rect.inset(-edgeInsets, -edgeInsets).contains(location)) {
                return true;
            }
        }

        // Touches outside every choice are refused, so the recognizer does not claim them.
        return false;
    }

    public void didTapWithGestureRecognizer(GestureRecognizer gestureRecognizer)
    {
        Point location = gestureRecognizer.getLocationInView(this);
        float edgeInsets = mParagraphSpacing / 2;
        for (int index = 0; index < mChoiceArray.size(); index++) {
            Rect rect = mChoiceRects.get(index);

            if (rect.inset(-edgeInsets, -edgeInsets).contains(location)) {
                // Tapping the selected choice clears it; the first rect that contains the tap
                // wins.
                if (mChoiceIndex == index) {
                    mChoiceIndex = BaseKit.NotFound;
                } else {
                    mChoiceIndex = index;
                }

                invalidate();
                didChangeState();
                break;
            }
        }
    }

    public void release()
    {
        // Releases both images retained by their setters.
        super.release();

        releaseImage(mChoiceImage);
        releaseImage(mAnswerImage);
    }
}
