/*
 * Lists playlist items with GET on "playlistItems". setPlaylist adds the playlistId filter, and
 * getPart supplies the four parts that the base constructor joins into "part".
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistItemsListRequest extends YouTubeListRequest {
    private String mPlaylist;

    public PlaylistItemsListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super(identifiers, handler);
    }

    /**
     * Passing null resets the field but leaves a playlistId set earlier in the parameters.
     */
    public void setPlaylist(String playlist) {
        mPlaylist = playlist;

        if (mPlaylist != null)
            setValueForKey("playlistId", playlist);
    }

    public String getPlaylist() {
        return mPlaylist;
    }

    public String getPathForURL() {
        return "playlistItems";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id", "snippet", "contentDetails", "status");
    }
}
