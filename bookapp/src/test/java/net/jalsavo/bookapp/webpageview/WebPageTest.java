package net.jalsavo.bookapp.webpageview;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.cloudview.CloudTest;
import net.jalsavo.bookapp.webview.WebViewController;
import net.jalsavo.storebase.SubViewController;

import stubs.bookapp.server.BookServer;

/** Web page and web views: the web page sub view loads its page; a link on the about page opens the in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String HOME = "http://127.0.0.1:18282/store/v1/apps/net.jalsavo.bookapp";
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static WebView webViewIn(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void webPageAndWebView() throws Exception {
        AppDriver app = new AppDriver();
        SubViewController page = app.openSubView("webpage");
        CloudTest.tap(page.getView(), "home");
        WebView web = webViewIn(page.getView());
        assertNotNull(web);
        assertEquals(HOME, Shadows.shadowOf(web).getLastLoadedUrl());

        SubViewController about = app.openSubView("about");
        CloudTest.tap(about.getView(), "homepage");
        Intent next = Shadows.shadowOf(app.main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebViewController.class.getName(), next.getComponent().getClassName());
        Activity webController = Robolectric.buildActivity(WebViewController.class, next).setup().get();
        AppDriver.settle(500);
        assertEquals(HOME, Shadows.shadowOf(webViewIn(webController.getWindow().getDecorView())).getLastLoadedUrl());
    }
}
