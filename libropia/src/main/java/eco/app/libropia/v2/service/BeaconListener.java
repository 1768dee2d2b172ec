/*
 * Callback receiving the previous beacon and the newly detected beacon when BeaconControlManager
 * sees a change.
 */
package eco.app.libropia.v2.service;

import org.altbeacon.beacon.Beacon;

public interface BeaconListener {
    public void onBeaconProcess(Beacon before_beacon, Beacon detected_beacon);
}
