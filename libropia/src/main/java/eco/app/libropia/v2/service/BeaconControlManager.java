/*
 * Process-wide singleton that remembers the previous and current beacon and tells a BeaconListener
 * when the pair changes. Both setPrevBeacon and setCurrentBeacon store their value and then run
 * beaconCheck. The listener fires only when both beacons are set, both carry the hard-coded id1,
 * and they differ by Beacon.equals. setCurrentBeacon also stamps
 * GlobalVariable.LAST_BEACON_DETECT_TIME.
 */
package eco.app.libropia.v2.service;

import eco.app.libropia.v2.common.util.LibropiaLog;
import eco.app.libropia.v2.common.variable.GlobalVariable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

public class BeaconControlManager {

    private static BeaconControlManager sInstance = null;
    private boolean isBeaconProcessing = false;
    private Beacon currentBeacon = null;
    private Beacon prevBeacon = null;
    public static Beacon lastDectectBeacon = null;
    private BeaconListener listener = null;

    private BeaconControlManager(BeaconListener listener){
        this.listener = listener;
    }

    /* Get Instance of your Class */
    public static BeaconControlManager getInstance(BeaconListener listener){
        // Only the first call's listener is kept; later calls return the existing instance and
        // ignore the listener they pass in.
        if(sInstance == null){
            sInstance = new BeaconControlManager(listener);
        }
        return sInstance;
    }

    public Beacon getCurrentBeacon(){
        return currentBeacon;
    }

    /**
     * After this, no notification fires until both beacons have been set again.
     */
    public void clearBeacon(){
        currentBeacon = null;
        prevBeacon = null;
    }

    public void setCurrentBeacon(Beacon currentBeacon1){
        currentBeacon = currentBeacon1;
        // Twelve digits at minute precision, so two detections within the same minute write the
        // same value.
        GlobalVariable.LAST_BEACON_DETECT_TIME = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));
        LibropiaLog.show(GlobalVariable.LAST_BEACON_DETECT_TIME);
        beaconCheck();
    }

    public Beacon getPrevBeacon(){
        return prevBeacon;
    }

    public void setPrevBeacon(Beacon prevBeacon1){
        prevBeacon = prevBeacon1;
        beaconCheck();
    }

    public boolean isBeaconProcessing(){
        return isBeaconProcessing;
    }

    public void setIsBeaconProcessing(boolean isBeaconProcessing1){
    }



    @Override
    public boolean equals(Object obj) {

        boolean returnValue = false;

        // Any argument that is not a Beacon yields false, including another BeaconControlManager;
        // with a Beacon argument, currentBeacon must be non-null, since its ids are read directly.
        if (obj instanceof Beacon) {
            Beacon new_beacon = (Beacon) obj;
            if(new_beacon.getId1().toString().equals(currentBeacon.getId1().toString()) &&
                    new_beacon.getId2().toString().equals(currentBeacon.getId2().toString()) &&
                    new_beacon.getId3().toString().equals(currentBeacon.getId3().toString())){
                returnValue = true;
            }
        }

        return returnValue;
    }

    private void beaconCheck(){
        if(getPrevBeacon() != null){
            if(getCurrentBeacon() != null){
                // Beacons with any other id1 never trigger the listener, even when they change.
                if(getCurrentBeacon().getId1().toString().equalsIgnoreCase("A1200001-EABC-9876-D001-E00000000001") &&
                        getPrevBeacon().getId1().toString().equalsIgnoreCase("A1200001-EABC-9876-D001-E00000000001")){

                    // Uses Beacon's own equals, not the id comparison defined in this class.
                    if(!getCurrentBeacon().equals(getPrevBeacon())){
                        listener.onBeaconProcess(getPrevBeacon(), getCurrentBeacon());
                    }
                }
            }
        }
    }


}
