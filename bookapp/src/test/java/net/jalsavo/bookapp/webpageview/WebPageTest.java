package net.jalsavo.bookapp.webpageview;

import static org.junit.Assert.*;
import static net.jalsavo.bookapp.AppDriver.*;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;

import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.bookapp.webview.WebViewController;
import net.jalsavo.storebase.SubViewController;

/** Web page and web views: the web page sub view loads the app's web page; a link on the about page opens the in-app web view. */
public class WebPageTest extends AppTestBase {
    private static final String HOME = "http://127.0.0.1:18282/store/v1/apps/net.jalsavo.bookapp/home";

    @Test
    public void webPageAndWebView() throws Exception {
        SubViewController page = app.openSubView("webpage");
        tap(page.getView(), "home");
        WebView web = findObject2(page.getView(), WebView.class);
        assertNotNull(web);
        assertTrue(followWebPage(web).contains("<h1>BookApp</h1>"));    // the app's web page, an HTML page of the server

        SubViewController about = app.openSubView("about");
        tap(about.getView(), "homepage");
        WebViewController webController = started(app.main, WebViewController.class, 0);
        assertEquals(HOME, Shadows.shadowOf(findObject2(webController.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }
}
