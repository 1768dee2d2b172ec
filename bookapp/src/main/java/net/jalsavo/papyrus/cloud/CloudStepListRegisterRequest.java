/*
 * PUTs an item's reading steps to <user id>/steps/<item identifier> as a steps array plus
 * step_list_version.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusReadingStep;

public class CloudStepListRegisterRequest extends CloudDataRequest {
    private CloudItem mItem;
    private HashMap<String, PapyrusReadingStep> mSteps;

    public CloudStepListRegisterRequest(CloudItem item, HashMap<String, PapyrusReadingStep> steps, int version) {
        mItem   = item;
        mSteps  = steps;
        ArrayList<Object> stepList = new ArrayList<Object>();
        // Only the map values are sent, so map keys never reach the server. Each step becomes
        // identifier, location, length and position, and the array follows HashMap iteration
        // order.
        for (PapyrusReadingStep step : mSteps.values()) {
            HashMap<String, Object> stepDict = new HashMap<String, Object>();
            stepDict.put("identifier", step.getIdentifier());
            stepDict.put("location", step.getLocation());
            stepDict.put("length", step.getLength());
            stepDict.put("position", step.getPosition());
            stepList.add(stepDict);
        }
        setValueForKey("steps", stepList);
        // The caller's version number is sent as is; CloudStepListRequest sends the same key when
        // fetching.
        setValueForKey("step_list_version", version);
    }//CloudStepListRegisterRequest

    public CloudItem getItem() {
        return mItem;
    }//getItem

    public HashMap<String, PapyrusReadingStep> getSteps() {
        return mSteps;
    }//getSteps

    public String getPathForURL() {
        return String.format("%s/steps/%s", getUserID(), mItem.getIdentifier());
    }//getPathForURL

    public String getHttpMethod() {
        return "PUT";
    }//getHttpMethod

    /**
     * Matches by identifier, so any request for the same item counts as related.
     */
    public boolean isRelatedToItem(CloudItem item) {
        return mItem.getIdentifier().equals(item.getIdentifier());
    }//isRelatedToItem
}
