package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eco.app.libropia.v2.common.util.LibropiaUtil;
import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.lib.LibMainActivity;
import stubs.libropia.server.LibropiaStore;

/** The Libropia notice that the intro reads from notice.xml (LibropiaNoticeHandler) and shows in LibropiaNoticeActivity. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends LibJobBase {

    private Intent startIntro() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.GET_ACCOUNTS);
        LibropiaUtil.setUserId(ctx, "reader@libropia.kr");
        LibropiaUtil.setUserPw(ctx, "libropia1");
        intro = Robolectric.buildActivity(LibropiaActivity.class).setup().get();
        waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return shadowOf(intro).getNextStartedActivity();
    }

    private LibropiaActivity intro;

    /** Sets a field of the service's notice (notice.xml) in the server replacement's own data. */
    private void notice(String field, String value) throws Exception {
        LibropiaStore.set(server.store().root().getJSONObject("libropiaNotice"), field, value);
    }

    /** The notice screen as the intro opened it, closed with "don't show again" ticked or not; its result goes back. */
    private void readNotice(Intent open, boolean dontShowAgain) {
        assertEquals(LibropiaNoticeActivity.class.getName(), open.getComponent().getClassName());
        LibropiaNoticeActivity n = Robolectric.buildActivity(LibropiaNoticeActivity.class, open).setup().get();
        assertEquals(ctx.getString(R.string.url_libropia) + "/notice/1.html",
                shadowOf((WebView) n.findViewById(R.id.noticeWebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, n.findViewById(R.id.noShowCheckLayout).getVisibility());
        ((CheckBox) n.findViewById(R.id.noShowCheckBox)).setChecked(dontShowAgain);
        n.findViewById(R.id.confirmBtn).performClick();
        shadowOf(intro).receiveResult(open, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
    }

    @Test
    public void enabledNoticeShowsUntilTickedOff() throws Exception {
        notice("ENABLED", "Y");
        notice("RUNAPP", "Y");
        notice("CONTENT", "/notice/1.html"); // a page notice: its page is on the server
        readNotice(startIntro(), true);
        assertEquals(LibMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1||Y", LibropiaUtil.getSharedData(ctx, ctx.getString(R.string.libropia_notice_flag)));
        // ticked off: the next start goes straight to the library home
        assertEquals(LibMainActivity.class.getName(), startIntro().getComponent().getClassName());
        // a newer notice shows again
        notice("ID", "2");
        readNotice(startIntro(), false);
        assertEquals(LibMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeThatStopsTheAppClosesTheIntro() throws Exception {
        notice("ENABLED", "Y"); // RUNAPP stays "N"
        notice("CONTENT", "/notice/1.html");
        readNotice(startIntro(), false);
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void missingNoticeFileGivesNoNotice() {
        assertNull(new LibropiaNoticeHandler().getLibropiaNotice(ctx.getString(R.string.url_libropia) + "/none.xml"));
    }
}
