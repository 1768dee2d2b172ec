/*
 * Text helpers for drawing on an Android Canvas, plus Base64 and string join and compare
 * utilities. Each draw and measure method first passes the text through getBoundingText. That
 * method picks a wrapping or truncation routine from the line-break mode and returns the text as
 * newline-separated lines that fit a width and a line count. The caller then splits on newlines
 * and lays the lines out one font spacing apart. drawInRect and drawInRectWithImage center that
 * block of lines vertically in the rect and switch the paint to centered alignment, so the paint
 * stays changed after the call.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import java.util.Collection;

import net.jalsavo.papyrus.basekit.BKView.BKLineBreakMode;
import net.jalsavo.papyrus.basekit.BKView.BKTextAlignment;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class StringUtils {
    /**
     * The bytes come from the platform default charset, and Base64.DEFAULT inserts line breaks
     * into long output.
     */
    public static String encodeBase64String(String string) {
        return toBase64String(string.getBytes());
    }

    /**
     * The decoded bytes are read with the default charset; Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    public static String decodeBase64String(String string) {
        return new String(toBase64Bytes(string));
    }

    public static String toBase64String(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] toBase64Bytes(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    /**
     * A separator is added only once something has been written, so leading empty values add none:
     * ["", "a", "b"] with "," gives "a,b".
     */
    public static String joinValues(Collection<String> values, String separator) {
        StringBuilder string = new StringBuilder();
        for (String value : values) {
            if (string.length() > 0) string.append(separator);
            string.append(value);
        }
        return string.toString();
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean isEqualToString(String string, String otherString) {
        return (string != null && string.equals(otherString)) ||
                (string == null && otherString == null);
    }

    public static void drawInRect(
            String string,
            Canvas canvas,
            Rect rect,
            TextPaint textPaint,
            float lineSpacing,
            BKView.BKLineBreakMode lineBreakMode,
            BKView.BKTextAlignment textAlignment,
            int numberOfLines)
    {
        Size size = rect.size();

        // Calculate bounding text.
        string = StringUtils.getBoundingText(
                string,
                size,
                textPaint,
                lineSpacing,
                lineBreakMode,
                numberOfLines);

        // Draw text in rect.
        String[] lines = string.split("\n");
        // Centers the block of lines vertically: with rect.y 0, height 100, two lines and font
        // spacing 20, startY is (100 - 40) / 2 = 30.
        float startY = rect.y + (rect.height - ((float)lines.length * textPaint.getFontSpacing())) / 2.0f;

        // Set text-align to "Center".
        textPaint.setTextAlign(Paint.Align.CENTER);

        for ( String line : lines ) {
            float lineWidth = textPaint.measureText(line);

            // The paint is center-aligned, so x is the line's center; for left alignment that
            // center lies half a line width from the rect's left edge.
            float x = rect.x + (lineWidth / 2.0f);
            // Baseline of the line: the top of its slot plus font spacing minus descent, which
            // keeps descenders inside the slot.
            float y = startY + ( textPaint.getFontSpacing() - textPaint.descent() );

            if (textAlignment == BKTextAlignment.Center) {
                x = rect.getMidX();
            }

            // Any alignment other than Center or Right keeps the left-aligned x.
            if (textAlignment == BKTextAlignment.Right) {
                x = rect.getMaxX() - (lineWidth / 2.0f);
            }

            canvas.drawText(line, x, y, textPaint);
            startY += textPaint.getFontSpacing();
        }
    }

    public static void drawInRectWithImage(
            String string,
            Drawable imageDrawable,
            Canvas canvas,
            Rect rect,
            TextPaint textPaint,
            float lineSpacing,
            BKView.BKLineBreakMode lineBreakMode,
            BKView.BKTextAlignment textAlignment,
            int numberOfLines,
            BKView.BKContentMode contentMode,
            boolean highQuality,
            float imageLeftPadding)
    {
        // The image's size after fitting it to the rect by content mode; the text gets the width
        // that remains after the image and the padding.
        Size boundingSize = ImageUtils.getBoundingSize(imageDrawable, rect, contentMode, highQuality);

        // Calculate bounding text.
        Size size2 = new Size(rect.width - (boundingSize.width + imageLeftPadding), rect.height);
        string = StringUtils.getBoundingText(
                string,
                size2,
                textPaint,
                lineSpacing,
                lineBreakMode,
                numberOfLines);

        // Draw text in rect.
        String[] lines = string.split("\n");
        float startY = rect.y + (rect.height - ((float)lines.length * textPaint.getFontSpacing())) / 2.0f;
        float lineWidth = 0.0f;

        // Set text-align to "Center".
        textPaint.setTextAlign(Paint.Align.CENTER);

        for ( String line : lines ) {
            lineWidth = textPaint.measureText(line);

            // Left alignment starts the text after the image and the padding.
            float x = rect.x + (lineWidth / 2.0f) + boundingSize.width + imageLeftPadding;
            float y = startY + ( textPaint.getFontSpacing() - textPaint.descent() );

            if (textAlignment == BKTextAlignment.Center) {
                // The rect's middle is shifted right by half the image-plus-padding width, so the
                // text is centered in the space beside the image.
                x = rect.getMidX() + (boundingSize.width + imageLeftPadding) / 2.0f;
            }

            if (textAlignment == BKTextAlignment.Right) {
                x = rect.getMaxX() - (lineWidth / 2.0f);
            }

            canvas.drawText(line, x, y, textPaint);
            startY += textPaint.getFontSpacing();
        }

        // Draw image in rect.
        float scaleX = boundingSize.width / rect.width;
        float scaleY = boundingSize.height / rect.height;
        float translateX = rect.x;
        // Centers the image vertically in the rect.
        float translateY = rect.y + (rect.height - boundingSize.height) / 2.0f;

        // Centered and right placement use lineWidth, which holds the width of the last line drawn
        // by the loop above.
        if (textAlignment == BKTextAlignment.Center) {
            translateX += ((rect.width - lineWidth) / 2.0f) - (boundingSize.width + imageLeftPadding) / 2.0f;
        }

        if (textAlignment == BKTextAlignment.Right) {
            translateX += (rect.width - lineWidth) - (boundingSize.width + imageLeftPadding);
        }

        // save and restore keep the translate and scale from affecting later drawing on this
        // canvas.
        canvas.save();

        canvas.translate(translateX, translateY);
        canvas.scale(scaleX, scaleY);

        imageDrawable.setBounds(0, 0, (int)rect.width, (int)rect.height);
        imageDrawable.draw(canvas);

        canvas.restore();
    }

    /**
     * Draws one line with point as the left end of its baseline, with no wrapping or truncation,
     * and leaves the paint set to left alignment.
     */
    public static void drawAtPoint(
            String string,
            Canvas canvas,
            Point point,
            TextPaint textPaint)
    {
        // Set text-align to "Left".
        textPaint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(string, point.x, point.y, textPaint);
    }

    public static Size getBoundingSize(
            String string,
            Size size,
            TextPaint textPaint,
            float lineSpacing,
            BKView.BKLineBreakMode lineBreakMode,
            int numberOfLines)
    {
        // Calculate bounding text.
        string = StringUtils.getBoundingText(
                string,
                size,
                textPaint,
                lineSpacing,
                lineBreakMode,
                numberOfLines);

        // Calculate bounding size.
        String[] lines = string.split("\n");
        // Width is the widest measured line, and height is one font spacing per line, so three
        // lines at spacing 20 give 60.
        float maxWidth = 0.0f;
        float totalHeight = 0.0f;

        for ( String line : lines ) {
            maxWidth = Math.max(maxWidth, textPaint.measureText(line));
            totalHeight += textPaint.getFontSpacing();
        }

        return new Size(maxWidth, totalHeight);
    }

    public static String getBoundingText(
            String string,
            Size size,
            TextPaint paint,
            float lineSpacing,
            BKView.BKLineBreakMode lineBreakMode,
            int numberOfLines)
    {
        // A line count of 0 means no limit.
        if (numberOfLines == 0)
            numberOfLines = Integer.MAX_VALUE;

        // Clamping writes into the passed Size, so the caller's object is changed.
        if (size.width < 0)
            size.width = 0;

        if (lineBreakMode == BKLineBreakMode.CharWrapping) {
            string = getCharWrappedText(string, size.width, paint, numberOfLines);
        }
        else if (lineBreakMode == BKLineBreakMode.WordWrapping) {
            string = getWordWrappedText(string, size.width, paint, numberOfLines);
        }
        else if (lineBreakMode == BKLineBreakMode.TruncatingTail) {
            string = getTailTruncatedText(string, size.width, paint, numberOfLines);
        }
        else if (lineBreakMode == BKLineBreakMode.TruncatingHead) {
            string = getHeadTruncatedText(string, size.width, paint, numberOfLines);
        }
        else if (lineBreakMode == BKLineBreakMode.TruncatingMiddle) {
            string = getMiddleTruncatedText(string, size.width, paint, numberOfLines);
        }

        // Any line-break mode not matched above returns the text unchanged.
        return string;
    }

    /**
     * Splits on existing newlines, then cuts each paragraph into pieces that breakText says fit
     * the width, ignoring word boundaries; if four characters fit, "abcdef" becomes "abcd\nef".
     * Empty paragraphs add no line, so "a\n\nb" becomes "a\nb". The labeled break leaves both
     * loops once the line limit is reached.
     */
    private static String getCharWrappedText(String string, float width, TextPaint paint, int numberOfLines) {
        StringBuilder boundingString = new StringBuilder();
        int lineCount = 0;

        loop:
        for ( String line : string.split("\n") ) {
            String remaining = line;

            while (remaining.length() > 0) {
                // The measuring width is capped at 10000.
                int breakCount = paint.breakText(remaining, true, Math.min(width, 10000), null);
                // When not even one character fits, one whole code point is taken anyway, so the
                // loop always advances and a surrogate pair is never split.
                if (breakCount == 0) breakCount = Character.charCount(remaining.codePointAt(0));
                line = remaining.substring(0, breakCount);

                if (lineCount > 0) boundingString.append("\n");
                boundingString.append(line);

                remaining = remaining.substring(breakCount);

                if (++lineCount >= numberOfLines)
                    break loop;
            }
        }

        return boundingString.toString();
    }

    /**
     * StaticLayout chooses word breaks at the width truncated to an integer, and each of its lines
     * is copied out trimmed, which drops trailing spaces and the newline that ended a line.
     * Copying stops after numberOfLines lines.
     */
    private static String getWordWrappedText(String string, float width, TextPaint paint, int numberOfLines) {
        StaticLayout layout = new StaticLayout(string, paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder boundingString = new StringBuilder();
        int lineCount = 0;

        for ( int i = 0 ; i < layout.getLineCount() ; i++ ) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();

            if (lineCount > 0) boundingString.append("\n");
            boundingString.append(line);

            if (++lineCount >= numberOfLines)
                break;
        }

        return boundingString.toString();
    }

    private static String getTailTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {
        StaticLayout layout = new StaticLayout(string, paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder boundingString = new StringBuilder();
        int lineCount = 0;

        for ( int i = 0 ; i < layout.getLineCount() ; i++ ) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();

            if (lineCount > 0) boundingString.append("\n");

            // On the last allowed line, the layout's line is replaced by everything from that
            // line's start up to the next newline, ellipsized at the end to fit the width, so text
            // cut off by the line limit is marked with an ellipsis.
            if (lineCount + 1 == numberOfLines) {
                line = string.substring(start).split("\n")[0];
                line = TextUtils.ellipsize(line, paint, width, TextUtils.TruncateAt.END).toString();
            }

            boundingString.append(line);

            if (++lineCount >= numberOfLines)
                break;
        }

        return boundingString.toString();
    }

    private static String getHeadTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {
        StaticLayout layout = new StaticLayout(string, paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder boundingString = new StringBuilder();
        int lineCount = 0;

        // Walks the layout's lines from the bottom up and inserts each at the front, so the result
        // stays in top-to-bottom order and holds the last lines of the text.
        for ( int i = layout.getLineCount() - 1 ; i >= 0 ; i-- ) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();

            if (lineCount > 0) boundingString.insert(0, "\n");

            // The bottom line is not the layout's line but the whole string ellipsized at its
            // start to one width, which shows the text's end after an ellipsis.
            if (lineCount == 0) {
                line = TextUtils.ellipsize(string, paint, width, TextUtils.TruncateAt.START).toString();
            }

            boundingString.insert(0, line);

            if (++lineCount >= numberOfLines)
                break;
        }

        return boundingString.toString();
    }

    /**
     * Same top-down walk as tail truncation, but the last allowed line is ellipsized in the
     * middle.
     */
    private static String getMiddleTruncatedText(String string, float width, TextPaint paint, int numberOfLines) {
        StaticLayout layout = new StaticLayout(string, paint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        StringBuilder boundingString = new StringBuilder();
        int lineCount = 0;

        for ( int i = 0 ; i < layout.getLineCount() ; i++ ) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            String line = string.substring(start, end).trim();

            if (lineCount > 0) boundingString.append("\n");

            if (lineCount + 1 == numberOfLines) {
                // Unlike tail truncation, this takes all remaining text, with later newlines turned into spaces.
                line = string.substring(start).replace('\n', ' ');
                line = TextUtils.ellipsize(line, paint, width, TextUtils.TruncateAt.MIDDLE).toString();
            }

            boundingString.append(line);

            if (++lineCount >= numberOfLines)
                break;
        }

        return boundingString.toString();
    }
}
