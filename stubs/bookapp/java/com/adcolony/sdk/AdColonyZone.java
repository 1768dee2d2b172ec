// Stand-in for the AdColony SDK's AdColonyZone (com.adcolony.sdk): an ad zone by its id.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String mZoneId;

    AdColonyZone(String zoneId) {
        mZoneId = zoneId;
    }

    public String getZoneID() {
        return mZoneId;
    }
}
