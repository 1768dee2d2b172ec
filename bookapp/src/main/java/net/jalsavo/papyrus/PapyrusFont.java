/*
 * Adapts an Android TextPaint to the sbml Font type, keeping the requested size and a
 * bold-emulation flag alongside it.
 */
package net.jalsavo.papyrus;

import android.graphics.Typeface;
import android.text.TextPaint;

import net.jalsavo.papyrus.sbml.Font;

public class PapyrusFont extends Font
{
    private final TextPaint mPaint;
    /**
     * Kept apart from the paint's own text size and returned by size().
     */
    private final float mSize;
    private final boolean mNeedsBoldEmulation;
    
    public PapyrusFont(float size, TextPaint paint, boolean needsBoldEmulation)
    {
        mSize = size;
        mPaint = paint;
        mNeedsBoldEmulation = needsBoldEmulation;
    }
    
    public TextPaint getPaint()
    {
        return mPaint;
    }
    
    public Typeface getTypeface()
    {
        return mPaint.getTypeface();
    }
    
    public float size()
    {
        return mSize;
    }
    
    @Override
    public float ascent()
    {
        // TextPaint reports ascent as negative above the baseline; negating it turns -12 into 12.
        return -mPaint.ascent();
    }
    
    @Override
    public float descent()
    {
        // Negated too, so a paint descent of 3 comes back as -3.
        return -mPaint.descent();
    }
    
    @Override
    public float measureText(String text)
    {
        return mPaint.measureText(text);
    }
    
    public boolean needsBoldEmulation()
    {
        return mNeedsBoldEmulation;
    }
}
