/*
 * Runs the TTS reader from a freshly built home through to speech, with Robolectric's
 * ShadowTextToSpeech in place of a device engine. Korean is registered before any engine is
 * created. The home's own startup intents are drained, and a hand-built icon goes to
 * LibMainEvent.doIconService. A data warning dialog, if it shows, is accepted. The resulting
 * intent builds the reader, whose read and stop buttons are then checked against the message text
 * and what the shadow recorded.
 */
package kr.co.obrinex.common.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.lib.LibMainActivity;
import eco.app.libropia.v2.lib.LibMainEvent;
import eco.app.libropia.v2.lib.model.LibIconsVO;

/** The TTS reader: the library home's TTS_BOOK_READER icon opens ReaderActivity, which reads the given text aloud. */
@RunWith(RobolectricTestRunner.class)
public class TtsReaderTest {

    @Test
    public void iconOpensReaderThatReadsTextAloud() {
        // Registered before the reader builds its engine, so the shadow reports Korean as
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        LibMainActivity home = Robolectric.buildActivity(LibMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one started intent; the loop leaves only what the icon starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home opens by itself (no library added yet) is not this job
        }
        // The icon is built by hand with only the library code, link type and menu id set, not
        // read from the icon table.
        LibIconsVO icon = new LibIconsVO();
        icon.setLibCode("111001");
        icon.setAppLinkType("APP_VIEW");
        icon.setMenuId("TTS_BOOK_READER");
        LibMainEvent.doIconService(home, icon, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The test passes with or without the warning; when it shows, its positive button is
        // clicked.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // on mobile data the app first warns of data charges
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, next).setup().get();
        // The last instance created is the one the reader made during setup.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is called by hand with SUCCESS, and every check below comes after it.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's speech engine is ready
        TextView message = reader.findViewById(R.id.textMessage);
        assertEquals("읽을 글을 넣고 읽기를 눌러 주세요.", message.getText().toString());
        reader.findViewById(R.id.btnRead).performClick();
        // Read with an empty editor only changes the message.
        assertEquals("읽을 글을 넣어 주세요.", message.getText().toString());

        ((EditText) reader.findViewById(R.id.editContent)).setText("  어린 왕자가 별을 떠났다. ");
        reader.findViewById(R.id.btnRead).performClick();
        // The surrounding spaces are trimmed before speaking: "  어린 왕자가 별을 떠났다. " is spoken as "어린
        // 왕자가 별을 떠났다.".
        assertEquals("어린 왕자가 별을 떠났다.", tts.getLastSpokenText());
        assertEquals("읽는 중입니다.", message.getText().toString());
        reader.findViewById(R.id.btnStop).performClick();
        assertEquals("멈췄습니다.", message.getText().toString());
        // Stop changes the message and leaves the shadow marked as stopped.
        assertEquals(true, tts.isStopped());
    }
}
