package net.jalsavo.bookapp.mybooksview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.bookview.BookViewController;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** My books: a free book the app asked for is downloaded into the bookcase, opens in the reader, and is deleted; bookcases are added. */
@RunWith(RobolectricTestRunner.class)
public class MyBooksTest {
    private BookServer server;
    private AppDriver app;

    @Before
    public void start() throws Exception {
        server = BookServer.start(18282);
        app = new AppDriver();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** One launch per class (the app keeps its stores in statics); the steps follow one user. */
    @Test
    public void freeBookIsDownloadedOpenedAndDeleted() throws Exception {
        app.login();
        HashMap<String, Object> params = new HashMap<>();
        params.put("product", "P_BK_0001");
        app.main.performActionWithParams("purchase", new PapyrusDataActionParams(params), null);    // the store's free button
        AppDriver.waitFor(() -> {
            MyBooksItem item = MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001");
            return item != null && item.hasValidBook();
        }, 8000);
        assertEquals("다운로드가 예약되었습니다.", ShadowToast.getTextOfLatestToast());

        SubViewController mybooks = app.openFromSidebar("toMybooks", "mybooks");
        assertEquals("봄날의 산책", AppDriver.findObject(mybooks.getView(), "title", PapyrusLabel.class).getText());
        assertTrue(MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001").hasValidBook());

        // Open: the downloaded book goes to the reading views.
        AppDriver.tap(AppDriver.findObject(mybooks.getView(), "open", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(1000);
        Intent next = shadowOf(app.main).getNextStartedActivity();
        assertEquals(BookViewController.class.getName(), next.getComponent().getClassName());

        // Delete: the app asks first; "yes" takes the book out of the bookcase.
        AppDriver.tap(AppDriver.findObject(mybooks.getView(), "remove", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(500);
        assertEquals("「봄날의 산책」 도서를 삭제하시겠습니까?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(1500);
        BookcaseStorage bookcaseStorage = BookcaseStorage.getMainStorage();
        MyBooksItem removed = MyBooksStorage.getMainStorage().getItemForIdentifier("BK_0001");
        assertTrue(removed == null || !bookcaseStorage.containsItemInBookcase(removed, bookcaseStorage.getDefaultBookcase()));
        assertNull(AppDriver.findObject(mybooks.getView(), "open", PapyrusButton.class));

        // Bookcases: an empty name is refused with the form's message; a name adds one.
        int bookcases = BookcaseStorage.getMainStorage().getNumberOfBookcases();
        AppDriver.tap(AppDriver.findObject(mybooks.getView(), "addBookcase", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(500);
        assertEquals("책장 이름을 입력하세요.", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((TextView) AppDriver.findObject(mybooks.getView(), "title", PapyrusTextField.class).getChildAt(0)).setText("여행");
        AppDriver.tap(AppDriver.findObject(mybooks.getView(), "addBookcase", PapyrusButton.class).getChildAt(0));
        AppDriver.settle(500);
        assertEquals(bookcases + 1, BookcaseStorage.getMainStorage().getNumberOfBookcases());
        MyBooksItemList added = BookcaseStorage.getMainStorage().getBookcases().get(bookcases);
        assertEquals("여행", added.getTitle());
    }
}
