/*
 * Hands NFC intents to the running main activity and checks which sub view it then shows. A
 * tag-discovered intent with no EXTRA_TAG leaves the store in place, while one carrying a mock tag
 * switches to the "nfc" sub view, whose guide label reports the read.
 */
package net.jalsavo.bookapp.nfcview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.jalsavo.bookapp.AppDriver;
import net.jalsavo.bookapp.AppTestBase;
import net.jalsavo.papyrus.PapyrusLabel;

/** NFC: a tag read while the app runs brings up the NFC sub view; an NFC intent without a tag is ignored. */
public class NFCTest extends AppTestBase {
    /**
     * onNewIntent is protected on Activity, so it is reached by reflection; the settle afterwards
     * gives the app's handling 1.5 s before any assertion reads the screen.
     */
    private void deliver(Intent intent) throws InterruptedException {
        ReflectionHelpers.callInstanceMethod(app.main, "onNewIntent", ClassParameter.from(Intent.class, intent));
        AppDriver.settle(1500);
    }

    @Test
    public void tagOpensTheNfcView() throws Exception {
        // The action alone, with no Tag extra, is ignored.
        deliver(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals("store", app.main.getCurrentSubView());

        // Tag has no public constructor, so its static test factory is called by reflection: a
        // four-byte id, no technologies, no extras.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        deliver(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("nfc", app.main.getCurrentSubView());
        assertEquals("태그를 읽었습니다.", AppDriver.findObject(app.main.getControllerForSubView("nfc").getView(), "nfcGuide",
                PapyrusLabel.class).getText());
    }
}
