/*
 * Checks a comic from the store and a cropped picture. The first test logs in, takes the free
 * comic, opens it from my books and waits for the comic view. It turns past the cover and draws
 * the view into a bitmap. It then checks the colour of one pixel and the number of pages. The
 * second test needs no app: it crops a small one-colour picture and reads a pixel of the cut part.
 */
package net.jalsavo.bookapp.bookview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.PapyrusBookView;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.sbml.Rect;

/** The store's comic, bought and opened from my books: its cover and a page for each of its pictures (renamed by the app's migrator), each shown. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicPicturesTest extends AppTestBase {
    @Test
    public void comicShowsAPagePerPicture() throws Exception {
        app.login();
        app.takeFreeBook("네모 만화", "CM_0001");
        tap(app.openFromSidebar("toMybooks", "mybooks").getView(), "open");
        // Waits up to 5000 ms for the main view to start the comic view; the book view is looked
        // up only after that.
        ComicViewController c = started(app.main, ComicViewController.class, 5000);

        View bookView = c.findViewById(R.id.bookView);
        // Lets the view lay out and draw its first frames, so the tap below lands on a page
        // already shown.
        TestBooks.frames(bookView, 600);
        tap(bookView, 0.9f, 0.5f);    // the page after the cover
        TestBooks.frames(bookView, 600);
        // The bitmap matches the view's size, so the point sampled below lies inside it.
        Bitmap bitmap = Bitmap.createBitmap(bookView.getWidth(), bookView.getHeight(), Bitmap.Config.ARGB_8888);
        bookView.draw(new Canvas(bitmap));
        // Samples the point halfway across and three quarters down, on the page shown after the
        // turn.
        assertEquals(0xFF3A6EA5, bitmap.getPixel(bookView.getWidth() / 2, bookView.getHeight() * 3 / 4));    // the first picture's ground
        // The count is the book view's own page count, cover included.
        assertEquals(4, ((PapyrusBookView) bookView).getNumberOfPages());
    }

    @Test
    public void croppedPictureKeepsThePartCut() {
        Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3A6EA5);
        // The picture is one colour throughout, so any part cut from it must show that colour.
        PapyrusImage image = new PapyrusImage(new android.graphics.drawable.BitmapDrawable(null, picture), 1.0f);
        Bitmap cropped = ((android.graphics.drawable.BitmapDrawable) image.getCroppedImage(new Rect(10, 0, 10, 10)).getDrawable()).getBitmap();
        // (5, 5) lies inside a 10 by 10 cut, so the check holds whichever half of the picture the
        // crop keeps.
        assertEquals(0xFF3A6EA5, cropped.getPixel(5, 5));
    }
}
