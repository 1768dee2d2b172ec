/*
 * Runs as a started Android Service that ranges the same fixed region as BeaconServiceManagerSLIB.
 * It sends that class's two local broadcasts: the first beacon's identifiers and RSSI when a cycle
 * finds beacons, or a not-found intent when it finds none. The first start command sets the parser
 * and background scan timing, then binds the consumer. Ranging starts in onBeaconServiceConnect,
 * and onDestroy unbinds, so the scanning lasts as long as the service.
 */
package eco.app.libropia.v2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.util.LibropiaUtil;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;

public class BeaconServiceSLIB extends Service implements BeaconConsumer {

    private BeaconManager bm = null;
    private String TAG = "BeaconServiceSLIB";
    private String libCode = "";
    /**
     * Returning null means clients cannot bind to this service; it runs only through start
     * commands.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once, when the service instance is created.
        libCode = LibropiaUtil.getSharedData(BeaconServiceSLIB.this, getString(R.string.last_user_use_lib_code));
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setup runs on the first start command only; later start commands reuse it.
        if (bm != null) {
            // Keeps a second start command from adding another parser or binding again.
            return super.onStartCommand(intent,flags,startId);
        }
        bm =  BeaconManager.getInstanceForApplication(BeaconServiceSLIB.this);
        //<IBeacon>
        bm.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // A static library setting, shared with any other ranging code in the process.
        RangedBeacon.setSampleExpirationMilliseconds(2500); 	//time after which a ranged beacon sample expires
        bm.setBackgroundMode(true); 											//scan in background mode
        bm.setBackgroundScanPeriod(2500); 								//background scan lasts 2500ms
        // With a zero pause, 2500 ms background scans run back to back, so a broadcast goes out
        // about every 2.5 seconds.
        bm.setBackgroundBetweenScanPeriod(0);//no pause between background scans
        //apply the scan periods immediately
        try {
            bm.updateScanPeriods();
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }
        // The connection callback, onBeaconServiceConnect, is where the notifier is installed and
        // ranging begins.
        bm.bind(BeaconServiceSLIB.this);
        return super.onStartCommand(intent,flags,startId);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unbinding releases this consumer's hold on the scanning service when the service itself
        // is destroyed.
        bm.unbind(BeaconServiceSLIB.this);
    }

    //잡히는 대로 출력한다.
    @Override
    public void onBeaconServiceConnect() {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        bm.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection beacons,
                                                Region region) {
                if (beacons.size() > 0) {

                    // Only the first beacon in iteration order is reported per cycle.
                    Beacon b = (Beacon) beacons.toArray()[0];

                    Intent intent = new Intent("eco.app.smartlibrary.beacon");
                    String beaconId = b.getId1().toString() + "_" + b.getId2().toString() + "_" + b.getId3().toString();
                    intent.putExtra("beacon_id", beaconId);

                    intent.putExtra("rssi", b.getRssi());

                    LocalBroadcastManager.getInstance(BeaconServiceSLIB.this).sendBroadcast(intent);

                } else {

                    // Sent on each empty cycle, so receivers can notice when the beacon is no
                    // longer seen.
                    Intent intent = new Intent("eco.app.smartlibrary.beacon.not.found");
                    LocalBroadcastManager.getInstance(BeaconServiceSLIB.this).sendBroadcast(intent);

                }
            }

        });
        try {
            // A new Region with the same identifiers as the "test2" region in
            // BeaconServiceManagerSLIB is built on each connection; the minor value is left open.
            bm.startRangingBeaconsInRegion(new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), null));
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }

    }

}
