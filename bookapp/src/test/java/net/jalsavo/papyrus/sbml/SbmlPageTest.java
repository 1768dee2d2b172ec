/*
 * Compiles one sbml page through Compiler, using fonts backed by Android Paint and a delegate that
 * supplies nothing, and draws it with PageRenderer onto a 200 by 300 bitmap. The renderer delegate
 * paints rects and texts onto the canvas and counts text calls; it ignores images, borders and
 * lines. The test then checks the section's text, a yellow pixel inside box 1 and a red pixel
 * inside the first text rect.
 */
package net.jalsavo.papyrus.sbml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Vector;

import net.jalsavo.papyrus.sbml.drawable.BorderDrawable;
import net.jalsavo.papyrus.sbml.drawable.ImageDrawable;
import net.jalsavo.papyrus.sbml.drawable.LinesDrawable;
import net.jalsavo.papyrus.sbml.drawable.RectDrawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Compiles a small page with the sbml engine (the native stand-in on java.library.path) and draws
 * its drawables on a bitmap. A plain Application is enough: no screen of the app is involved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SbmlPageTest {

    /**
     * Paint reports a negative ascent and a positive descent; both are negated here, so ascent()
     * is positive and descent() negative.
     */
    private static class PaintFont extends Font {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PaintFont(float size) { paint.setTextSize(size); }
        @Override public float ascent() { return -paint.ascent(); }
        @Override public float descent() { return -paint.descent(); }
        @Override public float measureText(String str) { return paint.measureText(str); }
    }

    private static class PaintFontFactory extends FontFactory {
        @Override
        public Font createFont(String familyList, float relFontSize, int weight, int style, boolean forLayout) {
            // Text size is 20 times the relative size, so a relative size of 1.0 gives 20-pixel
            // text.
            return new PaintFont(20 * relFontSize);
        }
    }

    /**
     * Answers null to every request, so the compiler gets no file text, outline or object size
     * from outside.
     */
    private static class NoFiles implements Compiler.Delegate {
        @Override public String getTextWithContentsOfFileNamed(Parser parser, String fileID) { return null; }
        @Override public Size getObjectOutline(Compiler compiler, String text, PropMap props, boolean autolayout, Vector<Float> outline) { return null; }
        @Override public Size getObjectSize(Compiler compiler, Rect targetRect, LengthResolver resolver, Node node, String name, PropMap props) { return null; }
    }

    @Test
    public void compilesAndDrawsPage() {
        // The sbml native library is loaded before the Compiler is built and used.
        System.loadLibrary("sbml");
        ScreenSpec screen = new ScreenSpec();
        screen.width = 200;
        screen.height = 300;
        PageCompileParams params = new PageCompileParams(new String[] {
                "<section id='s1' background-color='#ffff00'><p color='#ff0000'>Hello sbml page</p></section>" }, screen);
        Page page = new Compiler(new NoFiles(), 2.0f, new PaintFontFactory(), new PropMap()).compilePage(params);
        assertNotNull(page);
        Section section = page.getDocument().findSectionById("s1");
        assertEquals("Hello sbml page", section.getText().trim());

        final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final int[] texts = new int[1];
        new PageRenderer(new PageRenderer.Delegate() {
            @Override public void fillRect(PageRenderer renderer, RectDrawable d) {
                Paint paint = new Paint();
                paint.setColor(d.color);
                canvas.drawRect(d.x, d.y, d.x + d.width, d.y + d.height, paint);
            }
            @Override public void drawText(PageRenderer renderer, TextDrawable d) {
                Paint paint = ((PaintFont)d.font).paint;
                paint.setColor(d.color);
                // Canvas.drawText expects a baseline, so the font's ascent, which is positive
                // here, is added to the drawable's y.
                canvas.drawText(d.text, d.x, d.y + d.font.ascent(), paint);
                texts[0]++;
            }
            @Override public void drawImage(PageRenderer renderer, ImageDrawable d) { }
            @Override public void drawBorder(PageRenderer renderer, BorderDrawable d) { }
            @Override public void drawLines(PageRenderer renderer, LinesDrawable d) { }
        }).draw(page, null, null);

        // The one short paragraph must produce exactly one text drawable, so drawText must have
        // run once.
        assertEquals(1, texts[0]);
        // The section box is painted yellow; its text is red.
        Rect box = page.getBoxAt(1).getRect();
        // Samples a pixel two units inside the bottom-right corner of box 1, away from the text,
        // where only the yellow fill shows.
        assertEquals(Color.YELLOW, bitmap.getPixel((int)(box.getMaxX() - 2), (int)(box.getMaxY() - 2)));
        // Anti-aliased glyphs leave many blended pixels, so the loop scans the first rect of text
        // range 0 to 5 and stops at the first strongly red pixel: red above 200, green and blue
        // below 80.
        Rect text = page.getTextRects(0, 5)[0];
        boolean red = false;
        for (int x = (int)text.x; x < text.getMaxX() && !red; x++) {
            for (int y = (int)text.y; y < text.getMaxY() && !red; y++) {
                int c = bitmap.getPixel(x, y);
                red = Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80;
            }
        }
        assertTrue("red text drawn", red);
    }
}
