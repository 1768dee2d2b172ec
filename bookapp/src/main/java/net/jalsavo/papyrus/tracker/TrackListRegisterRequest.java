/*
 * Turns a list of TrackRecord objects into a PUT request to the tracks endpoint, with one map of
 * server field names per record. It keeps the original list so callers can get it back through
 * getTracks.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListRegisterRequest extends TrackerDataRequest {

    public ArrayList<TrackRecord> mTracks;

    public TrackListRegisterRequest(ArrayList<TrackRecord> tracks) {
        super();
        mTracks = tracks;
        ArrayList<Object> trackList = new ArrayList<Object>();
        // Builds the maps in list order, so the uploaded array matches the order of the records.
        for (TrackRecord track : mTracks) {
            HashMap<String,Object> trackDict = new HashMap<String,Object>();
            trackDict.put("user_id", track.getUser());
            trackDict.put("item_id", track.getItem());
            trackDict.put("product_id", track.getProduct());
            trackDict.put("points_id", track.getPoints());
            // Sends whole seconds since the epoch; integer division drops milliseconds, so
            // 1,700,500 ms becomes 1700. Every record needs a date, because getTime is called on
            // it unchecked.
            trackDict.put("read_at", track.getDate().getTime() / 1000);
            trackDict.put("duration", track.getDuration());
            trackDict.put("location", track.getLocation());
            trackDict.put("volume", track.getVolume());
            trackList.add(trackDict);
        }
        setValueForKey("tracks", trackList);
    }

    @Override
    public String getPathForURL() {
        return "tracks";
    }

    @Override
    public String getHttpMethod() {
        return "PUT";
    }

    public ArrayList<TrackRecord> getTracks() {
        return mTracks;
    }

}
