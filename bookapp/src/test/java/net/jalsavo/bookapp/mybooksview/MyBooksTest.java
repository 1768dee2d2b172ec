package net.jalsavo.bookapp.mybooksview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.bookapp.AppDriver.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.bookview.BookViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.storebase.SubViewController;

/** My books: a free book the app asked for is downloaded into the bookcase, opens in the reader, and is deleted; bookcases are added and listed. */
public class MyBooksTest extends AppTestBase {
    /** One launch per class (the app keeps its stores in statics); the steps follow one user. */
    @Test
    public void freeBookIsDownloadedOpenedAndDeleted() throws Exception {
        app.login();
        app.takeFreeBook("봄날의 산책", "BK_0001");
        assertEquals("다운로드가 예약되었습니다.", ShadowToast.getTextOfLatestToast());

        SubViewController mybooks = app.openFromSidebar("toMybooks", "mybooks");
        assertEquals("봄날의 산책", findObject(mybooks.getView(), "bookTitle", PapyrusLabel.class).getText());
        assertTrue(MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001").hasValidBook());

        // Open: the downloaded book goes to the reading views.
        tap(mybooks.getView(), "open");
        Intent next = shadowOf(app.main).getNextStartedActivity();
        assertEquals(BookViewController.class.getName(), next.getComponent().getClassName());

        // Delete (a tap where its button shows in the book's cell): the app asks first; "yes" takes the book out of the bookcase.
        tapOnScreen(findObject(mybooks.getView(), "remove", PapyrusButton.class));
        assertEquals("「봄날의 산책」 도서를 삭제하시겠습니까?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
        BookcaseStorage bookcaseStorage = BookcaseStorage.getMainStorage();
        MyBooksItem removed = MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001");
        assertTrue(removed == null || !bookcaseStorage.containsItemInBookcase(removed, bookcaseStorage.getDefaultBookcase()));
        assertNull(findObject(mybooks.getView(), "open", PapyrusButton.class));

        // Bookcases: an empty name is refused with the form's message; a name adds one.
        int bookcases = BookcaseStorage.getMainStorage().getNumberOfBookcases();
        tap(mybooks.getView(), "addBookcase");
        assertEquals("책장 이름을 입력하세요.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(mybooks.getView(), "title", "여행");
        tap(mybooks.getView(), "addBookcase");
        assertEquals(bookcases + 1, BookcaseStorage.getMainStorage().getNumberOfBookcases());
        MyBooksItemList added = BookcaseStorage.getMainStorage().getBookcases().get(bookcases);
        assertEquals("여행", added.getTitle());
        View list = findObject(app.main.getControllerForSubView("mybooks").getView(), "bookcases", View.class);
        assertTrue(shownTexts(list).contains("여행"));    // the page lists the new bookcase
    }
}
