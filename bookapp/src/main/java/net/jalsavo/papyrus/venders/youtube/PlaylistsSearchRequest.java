/*
 * Limits the search to playlists with type=playlist, and setChannel can add a channelId filter.
 */
package net.jalsavo.papyrus.venders.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class PlaylistsSearchRequest extends YouTubeSearchRequest {
    private String mChannel;

    public PlaylistsSearchRequest(String keyword, String order, RunBlock handler) {
        super(keyword, order, handler);
        setValueForKey("type", "playlist");
    }

    /**
     * Null clears the field only, and a channelId parameter set earlier stays.
     */
    public void setChannel(String channel) {
        mChannel = channel;

        if (mChannel != null)
            setValueForKey("channelId", channel);
    }

    public String getChannel() {
        return mChannel;
    }
}
