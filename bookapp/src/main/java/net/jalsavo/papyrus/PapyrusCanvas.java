/*
 * Draws the book renderer's shapes, text, images and borders onto an Android Canvas. Callers first
 * hand over a Canvas with setCanvas, then call the draw methods, each of which takes a drawable's
 * coordinates, rounds or snaps them to whole pixels, and issues Canvas calls. A single Paint is
 * shared by the rectangle, line, border and decoration code, so color, stroke width, style and
 * dash effect carry over from one call to the next unless a method resets them. Border drawing
 * keeps a pen position in two fields that its private moveTo and lineTo helpers read and update.
 */
package net.jalsavo.papyrus;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

public class PapyrusCanvas
{
    /**
     * Target of every draw call; it stays null until setCanvas is called, so setCanvas must come
     * first.
     */
    private Canvas mImpl;
    /**
     * Shared by fillRect, drawLines, drawBorder and the text decorations. Each of them sets the
     * color and stroke it needs, because earlier calls leave their settings behind.
     */
    private final Paint mPaint;
    /**
     * Pen position for moveTo and lineTo: lineTo draws from here and then moves the pen to its end
     * point.
     */
    private float mAnchorX;
    private float mAnchorY;

    public PapyrusCanvas()
    {
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
    }

    public void setCanvas(Canvas canvas)
    {
        mImpl = canvas;
    }

    public Canvas getCanvas()
    {
        return mImpl;
    }

    private enum TextDecoration {
        UNKNOWN, UNDERLINE, OVERLINE, LINE_THROUGH, CROSS_OUT, SIDE_DOT,
    }

    /**
     * Of these direction values, only INLINEDIRECTION_TB changes drawing here, by stacking
     * characters vertically; the others draw the string as one run.
     */
    public static final int INLINEDIRECTION_BIDI = 0;
    public static final int INLINEDIRECTION_LR = 1;
    public static final int INLINEDIRECTION_RL = 2;
    public static final int INLINEDIRECTION_TB = 3;

    /**
     * Indexes into a border's per-side arrays (lineWidth, lineColor, lineStyle), in the clockwise
     * order drawBorder walks them.
     */
    public static final int SIDE_TOP    = 0;
    public static final int SIDE_RIGHT  = 1;
    public static final int SIDE_BOTTOM = 2;
    public static final int SIDE_LEFT   = 3;

    public static final int CAP_TOP = 1;
    public static final int CAP_BOTTOM = CAP_TOP + 1;

    /**
     * With radii, builds the outline from four quarter arcs in clockwise order: top-left (180 to
     * 270 degrees), top-right, bottom-right, then bottom-left. radius[k] is the radius of corner k
     * in that order. arcTo connects each arc to the previous one with a straight edge, and filling
     * closes the last gap.
     */
    public void fillRect(RectDrawable drawable)
    {
        if (drawable.radius != null) {
            // Rounds half up to whole pixels, e.g. x 10.4 and width 20.3 give l 10 and r (int)31.2
            // = 31.
            float l = (int)(drawable.x + 0.5f);
            float t = (int)(drawable.y + 0.5f);
            float r = (int)(drawable.x + drawable.width + 0.5f);
            float b = (int)(drawable.y + drawable.height + 0.5f);
            float[] radius = drawable.radius;
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            addArcTo(path, l+radius[0], t+radius[0], radius[0], 1, 1.5f);
            addArcTo(path, r-radius[1], t+radius[1], radius[1], 1.5f, 2);
            addArcTo(path, r-radius[2], b-radius[2], radius[2], 0, 0.5f);
            addArcTo(path, l+radius[3], b-radius[3], radius[3], 0.5f, 1);
            mPaint.setColor(drawable.color);
            mPaint.setStyle(Paint.Style.FILL);
            mImpl.drawPath(path, mPaint);
        } else {
            fillRect(drawable.x, drawable.y, drawable.width, drawable.height, drawable.color);
        }
    }

    /**
     * Rounds both edges, not the width, so rectangles that touch in floating point also touch on
     * screen, e.g. x 0.6, width 1.8 gives l 1 and r 2.
     */
    public void fillRect(float x, float y, float width, float height, int rgba)
    {
        mPaint.setColor(rgba);
        int l = (int)(x + 0.5f);
        int t = (int)(y + 0.5f);
        int r = (int)(x + width + 0.5f);
        int b = (int)(y + height + 0.5f);
        mImpl.drawRect(l, t, r, b, mPaint);
    }

    public void drawText(TextDrawable drawable)
    {
        drawText(drawable.x, drawable.y, drawable.width, drawable.height,
                drawable.text, drawable.font,
                drawable.direction, drawable.color, drawable.decoration, drawable.matrix);
    }

    /**
     * The text paint belongs to the font, not to mPaint, so the color and align set here do not
     * affect the shared paint.
     */
    public void drawText(float x, float y, float width, float height,
                         String text, Font font,
                         int direction, int rgba, final String decoration, final float[] matrixValues)
    {
        final Paint paint = ((PapyrusFont)font).getPaint();
        paint.setColor(rgba);
        paint.setTextAlign(Paint.Align.LEFT);

        // An optional 3x3 matrix is applied on top of the current transform; save here pairs with
        // the restore at the end, so the decoration is drawn under the same transform as the text.
        if (matrixValues != null) {
            final Matrix newMatrix = new Matrix();
            newMatrix.setValues(matrixValues);
            mImpl.save();
            mImpl.concat(newMatrix);
        }

        // Top-to-bottom text draws one character per line, the i-th one dropped by i line heights
        // from the first baseline.
        if (direction == INLINEDIRECTION_TB) {
            for (int i=0; i<text.length(); i++) {
                mImpl.drawText(text.substring(i, i+1), x, y + font.ascent() + i*font.lineHeight(), paint);
            }
        } else {
            mImpl.drawText(text, x, y + font.ascent(), paint);
        }

        if (decoration.length() != 0)
            drawTextDecoration(x, y, width, height, text, font, rgba, decoration);

        if (matrixValues != null) {
            mImpl.restore();
        }
    }

    /**
     * decoration is a whitespace-separated list of tokens such as "underline-#f00-0.1em". Unknown
     * tokens are skipped, and each known token draws its own decoration with its own color and
     * width.
     */
    private void drawTextDecoration(float x, float y, float width, float height,
                                    String text, Font font, int rgba, String decoration)
    {
        String[] tokens = decoration.split("\\s");
        for (int i=0; i<tokens.length; i++) {
            String token = tokens[i];
            TextDecoration td = parseTextDecoration(token);
            if (td == TextDecoration.UNKNOWN) {
                continue;
            }

            // Side dots: one "." per character at a fixed offset below the text, centered under
            // that character by half the difference between its width and the dot's width.
            if (td == TextDecoration.SIDE_DOT) {
                Paint paint = ((PapyrusFont) font).getPaint();
                float x0 = x;
                float y0 = y + font.descent() + 1;
                float dotWidth = font.measureText(".");
                for (int j=0; j<text.length(); j++) {
                    float cwidth = font.measureText(text.substring(j, j+1));
                    mImpl.drawText(".", x0+(cwidth-dotWidth)/2, y0, paint);
                    x0 += cwidth;
                }
            } else {
                // The default thickness comes from the font's ascent and descent, divided by ten,
                // and is never below 1.
                float lineWidth = Math.max(1, (int)((font.ascent() - font.descent()) / 10));
                int color = rgba;

                // The token is matched by prefix, and its options start just after the keyword.
                // That relies on each enum name having the same length as its keyword, e.g.
                // UNDERLINE and "underline" are both 9 characters, LINE_THROUGH and "line-through"
                // both 12.
                int typeNameLen = td.name().length();
                if (token.length() > typeNameLen && token.charAt(typeNameLen) == '-') {
                    // Options are dash-separated. "#" starts a color, and a digit starts a width
                    // in em (times line height), px, or bare pixels, e.g. "0.1em" with a line
                    // height of 20 gives 2. A later option overrides an earlier one of the same
                    // kind.
                    String[] tokens2 = token.substring(typeNameLen+1).split("-");
                    for (int j=0; j<tokens2.length; j++) {
                        String token2 = tokens2[j];
                        if (token2.charAt(0) == '#') {
                            color = parseColor(token2);
                        } else if (token2.charAt(0) >= '0' && token2.charAt(0) <= '9') {
                            if (token2.endsWith("em")) {
                                lineWidth = BKString.getFloatValue(token2.substring(0, token2.length()-2));
                                lineWidth *= font.lineHeight();
                            } else if (token2.endsWith("px")) {
                                lineWidth = BKString.getFloatValue(token2.substring(0, token2.length()-2));
                            } else {
                                lineWidth = BKString.getFloatValue(token2);
                            }
                        }
                    }
                }
                // Rounds the width half up to whole pixels before it is used as a stroke or a
                // rectangle height.
                lineWidth = (int)(0.5f + lineWidth);

                // Cross-out draws both diagonals of the text box.
                if (td == TextDecoration.CROSS_OUT) {
                    mPaint.setColor(color);
                    mPaint.setStrokeWidth(lineWidth);
                    mImpl.drawLine(x, y, x+width, y+height, mPaint);
                    mImpl.drawLine(x+width, y, x, y+height, mPaint);
                } else if (td == TextDecoration.UNDERLINE || td == TextDecoration.OVERLINE || td == TextDecoration.LINE_THROUGH) {
                    // The offset is chosen by the token's first letter: "u"nderline goes to the
                    // bottom, "l"ine-through to the middle, and overline keeps 0 (the top). The
                    // bar is then centered on that line, e.g. y 100, height 20, width 2 gives an
                    // underline rect starting at (int)119.
                    float offset = 0;
                    if (token.charAt(0) == 'u') {
                        offset = height;
                    } else if (token.charAt(0) == 'l') {
                        offset = height / 2;
                    }
                    fillRect(x, (int)(y+offset-lineWidth/2), width, lineWidth, color);
                }
            }
        }
    }

    /**
     * Matches by prefix so that options may follow the keyword. Both "sidedot" and "side-dot" are
     * accepted.
     */
    private TextDecoration parseTextDecoration(String token)
    {
        TextDecoration td = TextDecoration.UNKNOWN;
        if (token.startsWith("underline")) {
            td = TextDecoration.UNDERLINE;
        } else if (token.startsWith("overline")) {
            td = TextDecoration.OVERLINE;
        } else if (token.startsWith("line-through")) {
            td = TextDecoration.LINE_THROUGH;
        } else if (token.startsWith("sidedot") || token.startsWith("side-dot")) {
            td = TextDecoration.SIDE_DOT;
        } else if (token.startsWith("cross-out")) {
            td = TextDecoration.CROSS_OUT;
        }
        return td;
    }

    /**
     * Clears any dash effect that an earlier border left on the shared paint, and keeps the stroke
     * at least 1 pixel wide.
     */
    public void drawLines(LinesDrawable drawable)
    {
        mPaint.setColor(drawable.color);
        mPaint.setStrokeWidth(Math.max(drawable.width, 1));
        mPaint.setPathEffect(null);
        mImpl.drawLines(drawable.points, mPaint);
    }

    public void drawImage(ImageDrawable drawable, PapyrusImage image)
    {
        drawImage(drawable.x, drawable.y, drawable.width, drawable.height, image, drawable.method);
    }

    /**
     * Pixel bounds are rounded half up, as in fillRect.
     */
    public void drawImage(float x, float y, float width, float height, PapyrusImage image, String method)
    {
        final int l = (int)(x + 0.5f);
        final int t = (int)(y + 0.5f);
        final int r = (int)(x + width + 0.5f);
        final int b = (int)(y + height + 0.5f);
        mPaint.setAlpha(255);
        // The "pattern" method tiles the bitmap across the bounds instead of stretching it. When
        // the image's scale is not 1, the scaled copy is tiled, so tile size follows the scale.
        if (method.equals("pattern") && image.isBitmapDrawable()) {
            BitmapDrawable d = (BitmapDrawable) image.getDrawable();
            if (image.getScale() != 1.0f) {
                d = (BitmapDrawable)image.getScaledImage().getDrawable();
            }
            d.setBounds(l, t, r, b);
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            d.draw(mImpl);
        } else {
            Drawable d = image.getDrawable();
            d.setBounds(l, t, r, b);
            d.draw(mImpl);
        }
    }

    /**
     * Each side with a positive width is stroked on its own, with its own width, color and line
     * style. Corners with a radius get arcs, each adjoining side drawing half of the arc. The
     * canvas is saved and restored around each side, so the clip set for one side does not reach
     * the next.
     */
    public void drawBorder(BorderDrawable drawable)
    {
        for (int i=0; i<4; i++) {
            if (drawable.lineWidth[i] <= 0) {
                continue;
            }

            // Inset
            float l = (float)Math.ceil(drawable.x);
            float t = (float)Math.ceil(drawable.y);
            float r = (float)Math.floor(drawable.x + drawable.width);
            float b = (float)Math.floor(drawable.y + drawable.height);

            mImpl.save();

            // Draw
            mPaint.setStrokeWidth(Math.max(drawable.lineWidth[i], 1));
            mPaint.setColor(drawable.lineColor[i]);
            setLineStyle(drawable.lineStyle[i]);

            final float lineWidth[] = drawable.lineWidth;
            final float[] radius = drawable.radius;

            // Square corners are mitred by clipping to a trapezoid for this side. This is decided
            // only by radius[i], the corner at the start of side i in clockwise order.
            boolean simpleMode = (radius == null || radius[i] == 0);
            if (simpleMode) {
                clipBorderRegion(i, drawable);
            }

            if (i == SIDE_TOP) {
                // Top
                t = (float)Math.floor(t + Math.max(lineWidth[0], 1)/2);
                if (radius != null && radius[0] > 0) {
                    l = (float)Math.floor(l + Math.max(lineWidth[3], 1)/2);
                    // The top side draws the second half of the top-left arc (225 to 270 degrees),
                    // its straight run, then the first half of the top-right arc (270 to 315
                    // degrees); the other sides follow the same pattern clockwise.
                    drawArc(l+radius[0], t+radius[0], radius[0], 1.25f, 1.5f);
                    // The straight run starts where the arc ends, pulled back half a pixel and
                    // floored so the join leaves no gap.
                    moveTo((float)Math.floor(l+radius[0]-0.5f), t);
                } else {
                    moveTo(l, t);
                }
                if (radius != null && radius[1] > 0) {
                    r = (float)Math.ceil(r - Math.max(lineWidth[1], 1)/2);
                    lineTo((float)Math.ceil(r-radius[1]+0.5f), t);
                    drawArc(r-radius[1], t+radius[1], radius[1], 1.5f, 1.75f);
                } else {
                    lineTo(r, t);
                }
            } else if (i == SIDE_RIGHT) {
                // Right
                r = (float)Math.ceil(r - Math.max(lineWidth[1], 1)/2);
                if (radius != null && radius[1] > 0) {
                    t = (float)Math.floor(t + Math.max(lineWidth[0], 1)/2);
                    drawArc(r-radius[1], t+radius[1], radius[1], 1.75f, 2);
                    moveTo(r, (float)Math.floor(t+radius[1]-0.5f));
                } else {
                    moveTo(r, t);
                }
                if (radius != null && radius[2] > 0) {
                    b = (float)Math.ceil(b - Math.max(lineWidth[2], 1)/2);
                    lineTo(r, (float)Math.ceil(b-radius[2]+0.5f));
                    drawArc(r-radius[2], b-radius[2], radius[2], 0, 0.25f);
                } else {
                    lineTo(r, b);
                }
            } else if (i == SIDE_BOTTOM) {
                // Bottom
                b = (float)Math.ceil(b - Math.max(lineWidth[2], 1)/2);
                if (radius != null && radius[2] > 0) {
                    r = (float)Math.ceil(r - Math.max(lineWidth[1], 1)/2);
                    drawArc(r-radius[2], b-radius[2], radius[2], 0.25f, 0.5f);
                    moveTo((float)Math.ceil(r-radius[2]+0.5f), b);
                } else {
                    moveTo(r, b);
                }
                if (radius != null && radius[3] > 0) {
                    l = (float)Math.floor(l + Math.max(lineWidth[3], 1)/2);
                    lineTo((float)Math.floor(l+radius[3]-0.5f), b);
                    drawArc(l+radius[3], b-radius[3], radius[3], 0.5f, 0.75f);
                } else {
                    lineTo(l, b);
                }
            } else {
                // Left
                l = (float)Math.floor(l + Math.max(lineWidth[3], 1)/2);
                if (radius != null && radius[3] > 0) {
                    b = (float)Math.ceil(b - Math.max(lineWidth[2], 1)/2);
                    drawArc(l+radius[3], b-radius[3], radius[3], 0.75f, 1);
                    moveTo(l, (float)Math.ceil(b-radius[3]+0.5f));
                } else {
                    moveTo(l, b);
                }
                if (radius != null && radius[0] > 0) {
                    t = (float)Math.floor(t + Math.max(lineWidth[0], 1)/2);
                    lineTo(l, (float)Math.floor(t+radius[0]-0.5f));
                    drawArc(l+radius[0], t+radius[0], radius[0], 1, 1.25f);
                } else {
                    lineTo(l, t);
                }
            }

            mImpl.restore();
        }
    }

    /**
     * Builds the trapezoid for one side: the outer edge runs the full box, and the inner edge is
     * inset by the adjoining sides' widths (minimum 1), so neighbours meet on a diagonal. E.g.
     * top, box 0..100, widths top 4, left and right 2 give (0,0), (100,0), (98,4), (2,4).
     */
    private void clipBorderRegion(int index, BorderDrawable drawable)
    {
        float l = (float)Math.ceil(drawable.x);
        float t = (float)Math.ceil(drawable.y);
        float r = (float)Math.floor(drawable.x + drawable.width);
        float b = (float)Math.floor(drawable.y + drawable.height);
        final float[] lineWidth = drawable.lineWidth;
        final Path path = new Path();
        switch (index) {
            case SIDE_TOP:
                path.moveTo(l, t);
                path.lineTo(r, t);
                path.lineTo((float)Math.ceil(r-Math.max(lineWidth[1], 1)),
                        (float)Math.floor(t+Math.max(lineWidth[0], 1)));
                path.lineTo((float)Math.floor(l+Math.max(lineWidth[3], 1)),
                        (float)Math.floor(t+Math.max(lineWidth[0], 1)));
                break;
            case SIDE_RIGHT:
                path.moveTo(r, t);
                path.lineTo(r, b);
                path.lineTo((float)Math.ceil(r-Math.max(lineWidth[1], 1)),
                        (float)Math.ceil(b-Math.max(lineWidth[2], 1)));
                path.lineTo((float)Math.ceil(r-Math.max(lineWidth[1], 1)),
                        (float)Math.floor(t+Math.max(lineWidth[0], 1)));
                break;
            case SIDE_BOTTOM:
                path.moveTo(r, b);
                path.lineTo(l, b);
                path.lineTo((float)Math.floor(l+Math.max(lineWidth[3], 1)),
                        (float)Math.ceil(b-Math.max(lineWidth[2], 1)));
                path.lineTo((float)Math.ceil(r-Math.max(lineWidth[1], 1)),
                        (float)Math.ceil(b-Math.max(lineWidth[2], 1)));
                break;
            default:
                path.moveTo(l, b);
                path.lineTo(l, t);
                path.lineTo((float)Math.floor(l+Math.max(lineWidth[3], 1)),
                        (float)Math.floor(t+Math.max(lineWidth[0], 1)));
                path.lineTo((float)Math.floor(l+Math.max(lineWidth[3], 1)),
                        (float)Math.ceil(b-Math.max(lineWidth[2], 1)));
                break;
        }
        path.close();
        // If clipPath throws UnsupportedOperationException, a software layer is requested by
        // reflection and the clip is retried. Any failure there is swallowed, so the side is then
        // drawn without a clip.
        try {
            mImpl.clipPath(path);
        } catch (UnsupportedOperationException e) {
            // Switch to a software layer via reflection, then retry the clip
            try {
                Field sLayerTypeF = getClass().getField("LAYER_TYPE_SOFTWARE");
                int LAYER_TYPE_SOFTWARE = sLayerTypeF.getInt(this);
                Method m = getClass().getMethod("setLayerType", int.class, Paint.class);
                m.invoke(this, LAYER_TYPE_SOFTWARE, null);
                mImpl.clipPath(path);
            } catch (Throwable ignored) {
            }
        }
    }

    private void moveTo(float x, float y)
    {
        mAnchorX = x;
        mAnchorY = y;
    }

    private void lineTo(float x, float y)
    {
        mImpl.drawLine(mAnchorX, mAnchorY, x, y, mPaint);
        moveTo(x, y);
    }

    /**
     * Angles are given in multiples of pi, e.g. 1.25 to 1.5 becomes start 225 and sweep 45
     * degrees. The paint is stroked only for the arc, and its previous style is put back.
     */
    private void drawArc(float x, float y, float radius, float startAngle, float stopAngle)
    {
        RectF oval = new RectF(x-radius, y-radius, x+radius, y+radius);
        float start = radianDivPiToDegree(startAngle);
        float sweep = radianDivPiToDegree(stopAngle-startAngle);
        Paint.Style oldStyle = mPaint.getStyle();
        mPaint.setStyle(Paint.Style.STROKE);
        mImpl.drawArc(oval, start, sweep, false, mPaint);
        mPaint.setStyle(oldStyle);
    }

    /**
     * Maps a style name to a DashPathEffect on the shared paint. Names it does not know, such as
     * solid, clear the effect so an earlier dash does not carry over.
     */
    private void setLineStyle(String lineStyle)
    {
        float[] internals = null;
        if (lineStyle.equals("stitch")) {
            internals = new float[]{6, 2, 2, 4};
        } else if (lineStyle.equals("dashed")) {
            internals = new float[]{4, 4};
        } else if (lineStyle.equals("dotted")) {
            internals = new float[]{2, 2};
        } else if (lineStyle.startsWith("dash-")) {
            String[] tokens = lineStyle.substring(5).split("-");
            internals = new float[tokens.length];
            for (int j=0; j<tokens.length; j++) {
                internals[j] = BKString.getFloatValue(tokens[j]);
            }
            // An odd list is repeated once to give an even count.
            if (internals.length % 2 != 0) {
                float[] even = new float[internals.length * 2];
                System.arraycopy(internals, 0, even, 0, internals.length);
                System.arraycopy(internals, 0, even, internals.length, internals.length);
                internals = even;
            }
        }
        if (internals != null) {
            mPaint.setPathEffect(new DashPathEffect(internals, 0));
        } else {
            mPaint.setPathEffect(null);
        }
    }

    /**
     * Appends to the path without moving the pen first, so arcTo joins the arc to the current
     * point with a straight line.
     */
    private static void addArcTo(Path path, float px, float py, float r, float startAngle, float stopAngle)
    {
        RectF oval = new RectF(px-r, py-r, px+r, py+r);
        float start = radianDivPiToDegree(startAngle);
        float sweep = radianDivPiToDegree(stopAngle-startAngle);
        path.arcTo(oval, start, sweep, false);
    }

    /**
     * Turns an angle given as a multiple of pi into degrees, e.g. 0.5 gives 90.
     */
    private static float radianDivPiToDegree(double a)
    {
        return (float)(a * 180);
    }

    /**
     * Accepts #rrggbbaa, #rrggbb, #rgba and #rgb. A shorthand digit is multiplied by 17, so f
     * gives 255 and 8 gives 136. Any other length leaves black with full alpha. The result packs
     * alpha into the top byte, then red, green and blue.
     */
    private static int parseColor(final String color)
    {
        int r = 0;
        int g = 0;
        int b = 0;
        int a = 255;
        if (color.charAt(0) == '#') {
            if (color.length() == 9) {
                r = strToHex(color, 1);
                g = strToHex(color, 3);
                b = strToHex(color, 5);
                a = strToHex(color, 7);
            } else if (color.length() == 7) {
                r = strToHex(color, 1);
                g = strToHex(color, 3);
                b = strToHex(color, 5);
            } else if (color.length() == 5) {
                r = chrToHex(color.charAt(1)) * 17;
                g = chrToHex(color.charAt(2)) * 17;
                b = chrToHex(color.charAt(3)) * 17;
                a = chrToHex(color.charAt(4)) * 17;
            } else if (color.length() == 4) {
                r = chrToHex(color.charAt(1)) * 17;
                g = chrToHex(color.charAt(2)) * 17;
                b = chrToHex(color.charAt(3)) * 17;
            }
        }
        return ((a << 24) | (r << 16) | (g << 8) | b);
    }

    /**
     * Reads two characters at offset as one byte, high digit first, e.g. "3c" gives 60.
     */
    private static int strToHex(final String str, int offset)
    {
        assert(offset >= 0);
        assert(str.length() >= offset + 2);
        int unit1 = chrToHex(str.charAt(offset));
        int unit2 = chrToHex(str.charAt(offset+1));
        return (unit1 * 16 + unit2);
    }

    /**
     * Digits and letters map to their values, with any letter accepted, so letters past f go
     * beyond 15 (g gives 16). Every other character gives 0.
     */
    private static int chrToHex(char c)
    {
        if (c >= '0' && c <= '9')
            return (c - '0');
        else if (c >= 'a' && c <= 'z')
            return (10 + c - 'a');
        else if (c >= 'A' && c <= 'Z')
            return (10 + c - 'A');
        else
            return 0;
    }
}
