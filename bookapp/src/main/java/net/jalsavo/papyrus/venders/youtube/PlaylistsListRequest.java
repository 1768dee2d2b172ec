/*
 * Lists playlists with GET on "playlists" and can filter them by channelId. getPart is called from
 * the base constructor, so it returns a fixed list and does not read fields.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistsListRequest extends YouTubeListRequest {
    private String mChannel;

    public PlaylistsListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super(identifiers, handler);
    }

    /**
     * A null channel is stored but adds nothing to the parameters, so an earlier channelId is
     * kept.
     */
    public void setChannel(String channel) {
        mChannel = channel;

        if (mChannel != null)
            setValueForKey("channelId", channel);
    }

    public String getChannel() {
        return mChannel;
    }

    public String getPathForURL() {
        return "playlists";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id", "snippet", "status", "contentDetails");
    }
}
