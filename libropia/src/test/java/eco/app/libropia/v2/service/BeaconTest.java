/*
 * Drives the beacon code as Android would. BeaconService is created and started, and the
 * RangeNotifier it registers with the app-wide BeaconManager is then called directly with
 * one-beacon lists. A run of sightings at the gate beacon raises the arrival notification. A gate
 * sighting followed by an inner one gets an OUT answer from the server and a seat-return
 * notification, whose intent opens ShowPushActivity. The receiver test sends the exit broadcast
 * twice, and the server's seat state makes the second return fail.
 */
package eco.app.libropia.v2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eco.app.libropia.v2.ShowPushActivity;
import eco.app.libropia.v2.lib.LibJobBase;

/** The beacon services and their receiver: started as Android starts them, fed what the beacon library reports. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends LibJobBase {

    /**
     * All test beacons share one id1 and differ only in id2 and id3.
     */
    private static Beacon beacon(String major, String minor) {
        return new Beacon.Builder().setId1("A1200001-EABC-9876-D001-E00000000001").setId2(major).setId3(minor).setRssi(-60).build();
    }

    @Test
    public void arrivalThenLeavingOffersSeatReturn() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // Reports Bluetooth LE as present before the service is created and started.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Robolectric.buildService(BeaconService.class, new Intent(ctx, BeaconService.class)).create().startCommand(0, 1);
        // Takes the first registered ranging notifier, so the calls below go through the same
        // callback the beacon library would use.
        RangeNotifier ranging = BeaconManager.getInstanceForApplication(ctx).getRangingNotifiers().iterator().next();
        // the library reports only the beacons of the region that the service ranges: the gate pairs' beacons
        Region ranged = BeaconManager.getInstanceForApplication(ctx).getRangedRegions().iterator().next();
        // The region is checked first, so the sightings fed below are ones the library would
        // actually deliver.
        assertTrue(ranged.matchesBeacon(beacon("57827", "49016")));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 6; i++) { // six sightings at the gate make an arrival check
            ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon("57827", "49016")), null);
        }
        // The arrival check passes through the server, so the notification appears later and the
        // test waits for it.
        waitUntil(() -> shadowOf(nm).getNotification(111) != null);
        assertEquals("도서관에 도착하였습니다", shadowOf(shadowOf(nm).getNotification(111)).getContentTitle());

        // outer gate beacon, then an inner one: the server answers OUT, and the seat still held is offered for return
        ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon("57827", "49016")), null);
        ranging.didRangeBeaconsInRegion(Collections.singletonList(beacon("54811", "15446")), null);
        // Notification 11 carries the ShowPushActivity intent with the libOut action and the
        // number of the seat still held.
        waitUntil(() -> shadowOf(nm).getNotification(11) != null);
        Notification seat = shadowOf(nm).getNotification(11);
        Intent show = shadowOf(seat.contentIntent).getSavedIntent();
        assertEquals("libOut", show.getStringExtra("action"));
        assertEquals("15", show.getStringExtra("seatNo"));

        // Opened from the saved intent; idling the looper shows the confirm dialog, and OK sends
        // the seat return.
        Robolectric.buildActivity(ShowPushActivity.class, show).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> dialogText().equals("좌석이 반납되었습니다."));
    }

    @Test
    public void receiverReturnsSeatOnExitNotice() throws Exception {
        loggedIn("reader@libropia.kr", "libropia1", "111001");
        // The broadcast is limited to this package so that it reaches the app's own receiver; it
        // carries the same room and seat fields as the seat push.
        ctx.sendBroadcast(new Intent("eco.app.libropia.exit").setPackage(ctx.getPackageName())
                .putExtra("roomNo", "1").putExtra("seatNo", "15").putExtra("seatName", "15"));
        waitUntil(() -> "좌석이 반납되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Sent again after the return, the exit finds no seat on the server, so the toast carries
        // the server's refusal.
        ctx.sendBroadcast(new Intent("eco.app.libropia.exit").setPackage(ctx.getPackageName())
                .putExtra("roomNo", "1").putExtra("seatNo", "15").putExtra("seatName", "15"));
        waitUntil(() -> "배정된 좌석이 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
