/*
 * Lists channels with GET on the "channels" path and can add category and username filters to the
 * parameters set up by the list base. The base constructor reads getPart to fill "part", so the
 * five part names go into every request.
 */
package net.jalsavo.papyrus.venders.youtube;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.RunBlock;

public class ChannelsListRequest extends YouTubeListRequest {
    private String mCategory;
    private String mUsername;

    public ChannelsListRequest(ArrayList<String> identifiers, RunBlock handler) {
        super(identifiers, handler);
    }

    /**
     * A null category clears only the field, and any categoryId already in the parameters stays.
     */
    public void setCategory(String category) {
        mCategory = category;

        if (mCategory != null)
            setValueForKey("categoryId", category);
    }

    public String getCategory() {
        return mCategory;
    }

    /**
     * The same rule holds for username: null adds nothing and leaves an earlier forUsername in
     * place.
     */
    public void setUsername(String username) {
        mUsername = username;

        if (mUsername != null)
            setValueForKey("forUsername", username);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPathForURL() {
        return "channels";
    }

    public String getHttpMethod() {
        return "GET";
    }

    public ArrayList<String> getPart() {
        return BKArrayList.getArrayWithObjects("id", "snippet", "contentDetails", "statistics", "brandingSettings");
    }
}
