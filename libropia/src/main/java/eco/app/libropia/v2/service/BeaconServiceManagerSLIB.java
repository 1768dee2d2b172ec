/*
 * Ranges a fixed region in which the first and second identifiers are set and the third is open,
 * and broadcasts the outcome of each ranging cycle inside the app with LocalBroadcastManager. A
 * cycle that finds beacons sends "eco.app.smartlibrary.beacon", carrying the first beacon's
 * identifiers joined by underscores and its RSSI. An empty cycle sends
 * "eco.app.smartlibrary.beacon.not.found", so receivers can tell when nothing is in range. As in
 * BeaconServiceManager, startScan picks a RegionBootstrap with this object as notifier on API 24
 * and above, or binds with an anonymous notifier on older releases, and stopScan reverses that
 * choice. Scan timing is longer here, with 2500 ms background scans, no pause between them and
 * 5000 ms foreground scans.
 */
package eco.app.libropia.v2.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import eco.app.libropia.v2.R;
import eco.app.libropia.v2.common.http.LibropiaJsonNetwork;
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
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconServiceManagerSLIB implements BeaconConsumer, BootstrapNotifier, RangeNotifier {

    /**
     * Null until startScan runs; stopScan and didDetermineStateForRegion check for that.
     */
    private BeaconManager bm = null;
    private String TAG = "BeaconService";
    private int index = 0;
    private boolean canDataLoad = true;
    private String libCode = "";
    private Beacon outerBeacon = null;
    private Beacon innerBeacon = null;
    private Beacon firstBeacon = null;
    private boolean inFlag = false;
    private boolean outFlag = false;
    private boolean libArrival = false;
    private Messenger messenger = null;
    private Region region = null;
    private RegionBootstrap regionBootstrap = null;
    private int detectCount = 0;
    private int nDetectCount = 0; // 감지 횟수

    private Context context;

    private static BeaconServiceManagerSLIB sInstance;

    private BeaconServiceManagerSLIB(Context context) {
        this.context = context.getApplicationContext();
        // The null third identifier means any minor value matches, while the first two must equal
        // the parsed values.
        region = new Region("test2", Identifier.parse("270BBC92-0246-436B-A993-2944D2C53AE1"), Identifier.parse("82"), null);
        libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));
    }

    /**
     * The first caller's context decides which application context the singleton keeps.
     */
    public static BeaconServiceManagerSLIB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconServiceManagerSLIB(context);
        }
        return sInstance;
    }

    public void startScan() {
        bm = BeaconManager.getInstanceForApplication(context);
        // Turns on the library's debug logging for the whole process, not only for this region.
        bm.setDebug(true);
        RangedBeacon.setSampleExpirationMilliseconds(2500);    //time after which a ranged beacon sample expires
        bm.setBackgroundMode(true);                                //scan in background mode
        bm.setBackgroundScanPeriod(2500);                            //background scan lasts 2500ms
        // A zero pause makes background scanning continuous, with back-to-back 2500 ms cycles.
        bm.setBackgroundBetweenScanPeriod(0);                    //no pause between background scans
        //Defines the methods for parsing the attributes of the Beacon, UUID, major, minor, etc.
        if (bm.getBeaconParsers() == null || BeaconManager.getInstanceForApplication(context).getBeaconParsers().size() < 2) {
            // Skipped once two parsers are registered, so calling startScan again does not keep
            // growing the parser list.
            bm.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        }
        // Android 7.0 and above: range through a region bootstrap instead of binding
        if (Build.VERSION.SDK_INT >= 24) {
            regionBootstrap = new RegionBootstrap(this, region);
            // Ranging results on this path arrive in this class's didRangeBeaconsInRegion.
            bm.addRangeNotifier(this);
            //switch to foreground scanning before ranging starts
            bm.setBackgroundMode(false);
            // Each foreground ranging callback covers about a 5-second window; the pause between
            // foreground scans is left at the manager's current value.
            bm.setForegroundScanPeriod(5000);
            try {
                bm.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            bm.bind(this);
        }
        try {
            // A RemoteException here, for example before the service is bound, is logged and does
            // not stop setup.
            bm.updateScanPeriods();
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Must run on the same API level as startScan, because it repeats the same test to choose
     * which setup to undo.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= 24) {
            if (regionBootstrap != null)
                regionBootstrap.disable();
            if (bm != null) {
                bm.removeRangeNotifier(this);
            }
        } else {
            if (bm != null) {
                bm.unbind(this);
            }
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        // Installed only on the bind path used below API 24.
        bm.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection beacons,
                                                Region region) {
                if (beacons.size() > 0) {
                    // Only the first beacon in iteration order is broadcast, even if several were
                    // ranged in this cycle.
                    Beacon b = (Beacon) beacons.toArray()[0];
                    Intent intent = new Intent("eco.app.smartlibrary.beacon");
                    // With identifiers X, 82 and 5, the extra holds "X_82_5".
                    String beaconId = b.getId1().toString() + "_" + b.getId2().toString() + "_" + b.getId3()
                            .toString();
                    intent.putExtra("beacon_id", beaconId);
                    intent.putExtra("rssi", b.getRssi());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } else {
                    // Sent on every empty cycle, so a receiver can clear its beacon state as soon
                    // as nothing is seen.
                    Intent intent = new Intent("eco.app.smartlibrary.beacon.not.found");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        });
        try {
            bm.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    @Override
    public void didEnterRegion(Region region) {

    }

    @Override
    public void didExitRegion(Region region) {

    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // Ranging is restarted only on the bootstrap path after startScan has set the manager; on
        // other paths the state report is ignored.
        if (Build.VERSION.SDK_INT >= 24 && regionBootstrap != null && bm != null) {
            try {
                bm.startRangingBeaconsInRegion(this.region);
            } catch (RemoteException e) {
                LibropiaLog.show(e.getMessage());
            }
        }
    }

    /**
     * getApplicationContext, bindService and unbindService let the library bind its service
     * through the stored application context.
     */
    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection,
                               int mode) {
        return context.bindService(intent, connection, mode);
    }

    private class SimpleAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            LibropiaJsonNetwork network = new LibropiaJsonNetwork();
            network.getJsonData(url);

            return null;
        }

    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        Handler handler = new Handler(getApplicationContext().getMainLooper());

        if (beacons.size() > 0) {
            Beacon b = (Beacon) beacons.toArray()[0];

            Intent intent = new Intent("eco.app.smartlibrary.beacon");
            String beaconId = b.getId1().toString() + "_" + b.getId2().toString() + "_" + b.getId3().toString();
            intent.putExtra("beacon_id", beaconId);
            intent.putExtra("rssi", b.getRssi());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else {
            Intent intent = new Intent("eco.app.smartlibrary.beacon.not.found");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
