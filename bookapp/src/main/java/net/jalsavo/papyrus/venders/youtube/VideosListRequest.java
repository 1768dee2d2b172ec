/*
 * Fetches videos by identifier with GET on "videos" and adds no filters of its own. Its getPart
 * list becomes the "part" parameter when the base constructor runs.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class VideosListRequest extends YouTubeListRequest {

    public VideosListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super(identifiers, handler);
    }

    public String getPathForURL() {
        return "videos";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id", "snippet", "status", "contentDetails", "statistics");
    }
}
