package net.jalsavo.bookapp.cloudview;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.storebase.SubViewController;

/** SNS login: the app opens the SNS login page in the browser; the page's link brings the app back with a code it logs in with. */
public class CloudSnsTest extends AppTestBase {
    @Test
    public void snsLogin() throws Exception {
        SubViewController cloud = app.openSubView("cloud");
        AppDriver.tap(cloud.getView(), "naver");

        // the browser: it opens the page that the app asked for and follows its login link
        Intent browse = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        String page;
        try (InputStream in = new URL(browse.getData().toString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1).replace("&amp;", "&")));
        ReflectionHelpers.callInstanceMethod(app.main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, back));

        assertTrue(AppDriver.waitFor(() -> MainCloud.getMainCloud().isLoggedIn(), 10000));
        assertEquals("naver", MainCloud.getMainCloud().getSession().getChannel());
    }
}
