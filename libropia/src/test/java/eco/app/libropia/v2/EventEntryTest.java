/*
 * Drives the event flow in Robolectric. A logged-in user opens the event screen, which starts the
 * beacon service; the test feeds one ranging result to that service's notifier, checks that the
 * screen reports the find and shows the event button, and follows the button through the video to
 * the entry screen. The second test fills the entry form step by step and reads the dialog after
 * each submit: an incomplete form is refused, a full one is accepted, and a repeat is reported as
 * already entered.
 */
package eco.app.libropia.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import eco.app.libropia.v2.lib.LibJobBase;
import eco.app.libropia.v2.service.BeaconService;

/** The beacon event (EventActivity) and the entry (lottery) event it leads to (VideoActivity, EntryActivity). */
@RunWith(RobolectricTestRunner.class)
public class EventEntryTest extends LibJobBase {

    @Test
    public void beaconFoundOpensVideoThenEntry() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        ShadowChoreographer.setPaused(true); // no frames on idle: the screen's status text blinks without end
        // The feature and the adapter state are set before the activity is built, so they are
        // already in place while its create and start steps run.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // the library home's EVENT_TEST icon (LibMainEvent.goApp)
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        TextView status = event.findViewById(R.id.eventStatus);
        assertEquals("비콘을 찾아보세요.", status.getText().toString());

        // The event screen starts the service itself, and Robolectric only records that start, so
        // the test builds and starts the service from that very intent.
        Intent started = shadowOf(event).getNextStartedService();
        assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);
        // The notifier that the service registered with the beacon manager is called directly with
        // one beacon, so no radio scan takes place.
        RangeNotifier ranging = BeaconManager.getInstanceForApplication(ctx).getRangingNotifiers().iterator().next();
        ranging.didRangeBeaconsInRegion(Collections.singletonList(new Beacon.Builder()
                .setId1("5a4bcfce-174e-4bac-a814-092e77f6b7e5").setId2("57827").setId3("49016").setRssi(-60).build()), null);
        settle(300);
        assertTrue(status.getText().toString().startsWith("비콘을 찾았습니다."));
        assertEquals(View.VISIBLE, event.findViewById(R.id.event).getVisibility());

        event.findViewById(R.id.event).performClick();
        VideoActivity video = follow(event, VideoActivity.class);
        VideoView view = video.findViewById(R.id.videoView);
        shadowOf(view).getOnCompletionListener().onCompletion(null); // the video has played to its end
        follow(video, EntryActivity.class);
    }

    @Test
    public void entrySendsToServer() throws Exception {
        // This test starts at the video screen, with no login or beacon, and reaches the entry
        // screen the same way the first test ends.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf((VideoView) video.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        EntryActivity entry = follow(video, EntryActivity.class);
        ((EditText) entry.findViewById(R.id.name)).setText("김독서");
        entry.findViewById(R.id.entryBtn).performClick();
        // Only the name is filled in, so the submit is answered with the incomplete-form message.
        waitUntil(() -> dialogText().equals("응모 정보를 모두 입력해 주세요."));

        ((EditText) entry.findViewById(R.id.tel)).setText("01012345678");
        ((EditText) entry.findViewById(R.id.mail)).setText("reader@libropia.kr");
        ((EditText) entry.findViewById(R.id.libName)).setText("리브로피아 중앙도서관");
        // All four fields are now filled, so the same button sends the entry and the completion
        // message follows.
        entry.findViewById(R.id.entryBtn).performClick();
        waitUntil(() -> dialogText().equals("응모가 완료되었습니다."));

        entry.findViewById(R.id.entryBtn).performClick();
        // A second submit of the same form is answered with the already-entered message instead of
        // being counted again.
        waitUntil(() -> dialogText().equals("이미 응모하셨습니다."));
    }
}
