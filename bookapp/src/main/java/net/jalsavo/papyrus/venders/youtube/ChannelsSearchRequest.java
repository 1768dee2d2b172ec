/*
 * Narrows the search to channels by adding type=channel after the base constructor has filled q,
 * order and part.
 */
package net.jalsavo.papyrus.venders.youtube;

import net.jalsavo.papyrus.basekit.RunBlock;

public class ChannelsSearchRequest extends YouTubeSearchRequest {

    public ChannelsSearchRequest(String keyword, String order, RunBlock handler) {
        super(keyword, order, handler);
        setValueForKey("type", "channel");
    }
}
