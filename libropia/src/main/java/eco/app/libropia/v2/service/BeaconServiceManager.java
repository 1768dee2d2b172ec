/*
 * Ranges beacons of one region, whose first identifier comes from a string resource and whose
 * other identifiers are left open, and reports each non-empty ranging result to a web endpoint.
 * For the first beacon in the result, it builds a query URL holding that beacon's identifiers,
 * signal strength and distance estimate, then sends the URL on a background AsyncTask. startScan
 * sets scan timing and the parser, then takes one of two paths. On API 24 and above it uses a
 * RegionBootstrap and registers this object as the range notifier. On older releases it binds the
 * consumer and installs an anonymous notifier in onBeaconServiceConnect. stopScan undoes whichever
 * path the same API level selects, and both notifiers build the same URL.
 */
package eco.app.libropia.v2.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Messenger;
import android.os.RemoteException;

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

public class BeaconServiceManager implements BeaconConsumer, BootstrapNotifier, RangeNotifier {

    /**
     * Null until startScan runs, which is why stopScan checks it before use.
     */
    private BeaconManager bm = null;
    private String TAG = "BeaconService";
    private int index = 0;
    /**
     * Read once when the singleton is built, so every report carries the library code stored at
     * that moment.
     */
    private String libCode = "";
    private Messenger messenger = null;
    private Region region = null;
    private RegionBootstrap regionBootstrap = null;
    private int detectCount = 0;
    private int nDetectCount = 0; // 감지 횟수

    private Context context;

    private static BeaconServiceManager sInstance;

    /**
     * Holds only the application context, so the long-lived singleton does not keep an Activity
     * alive.
     */
    private BeaconServiceManager(Context context) {
        this.context = context.getApplicationContext();
        // Null second and third identifiers match any value, so every beacon whose first
        // identifier equals the resource value is ranged.
        region = new Region("test", Identifier.parse(context.getString(R.string.ys_beacon_uuid)), null, null);
        libCode = LibropiaUtil.getSharedData(context, context.getString(R.string.last_user_use_lib_code));
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored because
     * the instance already exists.
     */
    public static BeaconServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconServiceManager(context);
        }
        return sInstance;
    }

    public void startScan() {
        bm = BeaconManager.getInstanceForApplication(context);
        // This is a static library setting, so it also changes sample expiry for any other ranging
        // in the process.
        RangedBeacon.setSampleExpirationMilliseconds(1000);    //time after which a ranged beacon sample expires
        bm.setBackgroundMode(true);                                //scan in background mode
        bm.setBackgroundScanPeriod(1000);                            //background scan lasts 1000ms
        bm.setBackgroundBetweenScanPeriod(1000);                    //1000ms pause between background scans
        //Defines the methods for parsing the attributes of the Beacon, UUID, major, minor, etc.
        if (bm.getBeaconParsers() == null || BeaconManager.getInstanceForApplication(context).getBeaconParsers().size() < 2) {
            // Runs only while fewer than two parsers are registered, so once the list holds two
            // entries, repeated startScan calls add nothing more.
            bm.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
        }
        // Android 7.0 and above: range through a region bootstrap instead of binding
        if (Build.VERSION.SDK_INT >= 24) {
            // The bootstrap binds the scanning service itself and reports region state back
            // through didDetermineStateForRegion on this object.
            regionBootstrap = new RegionBootstrap(this, region);
            try {
                // On this path, results arrive in the didRangeBeaconsInRegion method of this
                // class, not in the anonymous notifier.
                bm.addRangeNotifier(this);
                //switch to foreground scanning before ranging is requested
                bm.setBackgroundMode(false);
                // With a 1000 ms scan and a 1000 ms pause, a visible beacon yields roughly one
                // ranging callback, and so one request, about every 2 seconds.
                bm.setForegroundScanPeriod(1000);
                bm.setForegroundBetweenScanPeriod(1000);
                // Until the bootstrap has bound the service this can fail; ranging is then started
                // from didDetermineStateForRegion.
                bm.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Binding leads to onBeaconServiceConnect once the service is connected, and ranging
            // starts there.
            bm.bind(this);
        }
        try {
            // Pushes the changed periods to the running service; if the service is not bound yet,
            // the RemoteException is logged and scanning continues.
            bm.updateScanPeriods();
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

    /**
     * Uses the same API-level test as startScan, so it tears down the path that startScan set up
     * on this device.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= 24) {
            if (regionBootstrap != null)
                regionBootstrap.disable();
            if (bm != null) {
                // Detaches this object, so ranging results no longer reach it.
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
        bm.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection beacons,
                                                Region region) {
                // Ranging cycles that saw no beacon send nothing.
                if (beacons.size() > 0) {
                    Beacon b[] = (Beacon[]) beacons.toArray(new Beacon[beacons.size()]);

                    StringBuffer url = new StringBuffer();
                    url.append(context.getString(R.string.url_libropia_web));
                    // The query parameters follow the resource base directly, so that base must
                    // already end where a query string can begin.
                    url.append("serviceName=MB_25_03_03_SERVICE");
                    url.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(context));
                    url.append("&libCode=" + libCode);
                    // Only the first beacon in the collection's iteration order is reported, even
                    // when several are in range.
                    url.append("&uuid=" + ((Beacon) beacons.toArray()[0]).getId1().toString());
                    url.append("&major=" + ((Beacon) beacons.toArray()[0]).getId2().toString());
                    url.append("&minor=" + ((Beacon) beacons.toArray()[0]).getId3().toString());
                    url.append("&rssi=" + ((Beacon) beacons.toArray()[0]).getRssi());
                    url.append("&accuracy=" + ((Beacon) beacons.toArray()[0]).getDistance());
                    url.append("&deviceType=003");
                    // Each non-empty cycle creates a new task and sends its own request, with
                    // nothing to merge or throttle repeats.
                    new SimpleAsyncTask().execute(url.toString());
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
        // The bootstrap reports the first state once the scanning service is bound, so ranging
        // can start here.
        try {
            // Ranges the region stored in the field and ignores the region and state passed in.
            bm.startRangingBeaconsInRegion(this.region);
        } catch (RemoteException e) {
            LibropiaLog.show(e.getMessage());
        }
    }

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

    /**
     * Sends one request per execution and discards the response, so failures are not reported back
     * to the ranging code.
     */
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
        if (beacons.size() > 0) {
            Beacon b[] = beacons.toArray(new Beacon[beacons.size()]);
            StringBuffer url = new StringBuffer();
            url.append(context.getString(R.string.url_libropia_web));
            url.append("serviceName=MB_25_03_03_SERVICE");
            url.append("&deviceNumber=" + LibropiaUtil.getOriginDeviceId(context));
            url.append("&libCode=" + libCode);
            url.append("&uuid=" + ((Beacon) beacons.toArray()[0]).getId1().toString());
            url.append("&major=" + ((Beacon) beacons.toArray()[0]).getId2().toString());
            url.append("&minor=" + ((Beacon) beacons.toArray()[0]).getId3().toString());
            url.append("&rssi=" + ((Beacon) beacons.toArray()[0]).getRssi());
            url.append("&accuracy=" + ((Beacon) beacons.toArray()[0]).getDistance());
            url.append("&deviceType=003");
            new SimpleAsyncTask().execute(url.toString());
        }
    }
}
