package net.jalsavo.bookapp.nfcview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.papyrus.PapyrusLabel;

import stubs.bookapp.server.BookServer;

/** NFC: a tag read while the app runs brings up the NFC sub view; an NFC intent without a tag is ignored. */
@RunWith(RobolectricTestRunner.class)
public class NFCTest {
    private BookServer server;

    @Before
    public void startServer() throws Exception {
        server = BookServer.start(18282);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void deliver(AppDriver app, Intent intent) throws InterruptedException {
        ReflectionHelpers.callInstanceMethod(app.main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        AppDriver.settle(1500);
    }

    @Test
    public void tagOpensTheNfcView() throws Exception {
        AppDriver app = new AppDriver();
        deliver(app, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals("store", app.main.getCurrentSubView());

        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        deliver(app, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("nfc", app.main.getCurrentSubView());
        assertEquals("태그를 읽었습니다.", AppDriver.findObject(app.main.getControllerForSubView("nfc").getView(), "nfcGuide",
                PapyrusLabel.class).getText());
    }
}
