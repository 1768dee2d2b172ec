/*
 * Searches without a type parameter, so the results are not narrowed to one resource kind.
 * setChannel can restrict them to one channelId.
 */
package net.jalsavo.papyrus.venders.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class ResourcesSearchRequest extends YouTubeSearchRequest {
    private String mChannel;

    public ResourcesSearchRequest(String keyword, String order, RunBlock handler) {
        super(keyword, order, handler);
    }

    /**
     * Only a non-null channel reaches the parameters.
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
